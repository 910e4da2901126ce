/*
 * Shared helpers for import and export file jobs. createDataFileJob saves a new job record for a
 * trigger. bindingAttachments and assignAttachmentValue attach uploaded files to an import job.
 * The size helpers cap how much is read into memory, read and write move whole files through
 * direct readers and writers, and putPath builds nested maps from dotted paths.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * 数据文件（导入/导出）的公共方法：创建作业、附件上传与绑定、大小限制、整文件读写。
 */
public class DataFileUtils {

	/**
	 * Recorded on the job, by name, as init_type.
	 */
	public enum InitType {
		FUNC, MANUAL, API, TIMER
	}

	/**
	 * 100 MB in bytes (104857600), used when ISC_MAX_FILE_SIZE is unset.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 100L * 1024 * 1024;

	public static DynamicObject createDataFileJob(DynamicObject trigger, Map<String, Object> params, InitType t, DataFileAction a) {
		return createDataFileJob(null, trigger, params, t, a);
	}

	public static DynamicObject createDataFileJob(String jobName, DynamicObject trigger, Map<String, Object> params, InitType t,
			DataFileAction a) {
		// If a job of this action for the trigger is still in state R, no new job is made and the
		// caller gets null.
		QFilter f = new QFilter("trigger", "=", trigger.getPkValue()).and("state", "=", "R");
		if (BusinessDataServiceHelper.load(a.getJobFormId(), "id", new QFilter[] { f }).length > 0) {
			return null;
		}
		DynamicObject job = BusinessDataServiceHelper.newDynamicObject(a.getJobFormId());
		long id = IDService.get().genLongId();
		job.set("id", id);
		// The visible number is a hash of the generated id.
		job.set("number", Hash.mur24(id));
		job.set("name", jobName != null ? jobName
				: D.s(trigger.get("name")) + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		job.set("trigger", trigger);
		// A trigger whose entity lacks filetype, or whose value reads as null, gives a json job.
		String fileType = trigger.getDataEntityType().getProperties().get("filetype") == null ? null : D.s(trigger.get("filetype"));
		job.set("filetype", fileType == null ? "json" : fileType);
		job.set("state", "C");
		// params and init_type are written only when the job form defines those properties.
		if (params != null && job.getDataEntityType().getProperties().get("params") != null) {
			job.set("params", Json.toString(params));
		}
		if (job.getDataEntityType().getProperties().get("init_type") != null) {
			job.set("init_type", t == null ? null : t.name());
		}
		job.set("creator", RequestContext.get().getCurrUserId());
		job.set("createtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { job });
		return job;
	}

	/**
	 * Each map needs file_name, file_type, file_size and upload_url. All attachments are saved in
	 * one call and bound through finterid to the given job, on the import job form's
	 * import_file_pane panel.
	 */
	public static void bindingAttachments(List<Map<String, String>> files, Object jobId) {
		List<DynamicObject> list = new ArrayList<DynamicObject>(files.size());
		for (Map<String, String> file : files) {
			DynamicObject a = assignAttachmentValue(IDService.get().genLongId(), file.get("file_name"), file.get("file_type"),
					D.l(file.get("file_size")), file.get("upload_url"), "导入文件");
			a.set("fbilltype", DataFileAction.IMPORT.getJobFormId());
			a.set("fattachmentpanel", "import_file_pane");
			a.set("finterid", jobId);
			a.set("fmodifymen", RequestContext.get().getUserId());
			a.set("fmodifytime", new Timestamp(System.currentTimeMillis()));
			list.add(a);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	public static DynamicObject assignAttachmentValue(long id, String fileName, String fileType, long size, String url, String desc) {
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		a.set("id", id);
		a.set("fattachmentname", fileName);
		a.set("fextname", fileType);
		a.set("fattachmentsize", size);
		a.set("ffileid", url);
		a.set("fnumber", Hash.mur24(id));
		a.set("fdescription", desc);
		a.set("fcreatemen", RequestContext.get().getUserId());
		a.set("fcreatetime", new Timestamp(System.currentTimeMillis()));
		return a;
	}

	public static String uploadFileToServer(InputStream in, String fileName) {
		RequestContext ctx = RequestContext.get();
		// The storage path is built from the tenant, the account, the iscb app and a fresh ID, so
		// equal file names get distinct paths. The upload's return value is handed back to the
		// caller.
		String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(), "iscb", "isc_import_file_job",
				IDService.get().genLongId(), fileName);
		return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
	}

	public static long getMaxFileSize() {
		String s = System.getProperty("ISC_MAX_FILE_SIZE");
		// The property is read in bytes and trimmed; non-numeric text throws
		// NumberFormatException.
		return s == null ? DEFAULT_MAX_FILE_SIZE : Long.parseLong(s.trim());
	}

	public static long getMaxDataSize() {
		// Four times the file limit, which is 400 MB (419430400 bytes) by default.
		return getMaxFileSize() * 4;
	}

	public static long calcSizeAndCheck(long readBytes, long max, List<Object> row) {
		// Keeps a running total: with 1000 bytes read and a 200-byte row the result is 1200, and
		// the call throws once the total passes max.
		long total = readBytes + DbUtil.getObjectSize(row);
		if (total > max) {
			throw new IscBizException("读取的数据量超过了最大限制" + max + "字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。");
		}
		return total;
	}

	public static List<List<Object>> read(FileDirectReader r) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		long max = getMaxDataSize();
		long bytes = 0;
		try {
			// All rows are kept in memory; the size check throws before any row that would exceed
			// getMaxDataSize is added.
			for (List<Object> line = r.readLine(); line != null; line = r.readLine()) {
				bytes = calcSizeAndCheck(bytes, max, line);
				rows.add(line);
			}
		} finally {
			// The reader is closed on success and on failure.
			r.close();
		}
		return rows;
	}

	public static void write(FileDirectWriter w, ObjectReader<List<Object>> rows) {
		try {
			for (List<Object> line = rows.read(); line != null; line = rows.read()) {
				w.writeLine(line);
			}
			// Commit happens only after every row is written; a failure skips it but still closes
			// the writer.
			w.commit();
		} finally {
			w.close();
		}
	}

	public static String getPrimaryKey(DynamicObject meta) {
		return MetaUtil.getPrimaryKey(meta);
	}

	/** 集成对象所属数据源的系统连接 */
	public static ConnectionWrapper getConnection(DynamicObject meta) {
		// Returns the connection of the data source named by meta's group_id.
		return ConnectionManager.getConnection(DataSource.get(meta.getLong("group_id")).getDbLink());
	}

	/** 实体有该属性时取值，否则返回null */
	public static Object get(DynamicObject obj, String field) {
		// Checking the property first lets callers read optional fields on entities whose form
		// lacks them.
		return obj.getDataEntityType().getProperties().get(field) == null ? null : obj.get(field);
	}

	/** 作业的文件类型（小写），未设置时为 json */
	public static String getFileType(DynamicObject job) {
		String type = D.s(job.get("filetype"));
		// Lower-cased so that XLSX and xlsx are treated alike.
		return type == null ? "json" : type.toLowerCase();
	}

	/** 按带点的路径（a.b.c）把值放入层级结构，缺少的中间层建为 LinkedHashMap */
	@SuppressWarnings("unchecked")
	public static void putPath(Map<String, Object> root, String[] path, Object value) {
		// For example, path a,b,c with value v on an empty root gives {a={b={c=v}}}. An
		// intermediate value that is not a map is replaced by a new map. The path needs at least
		// one element.
		Map<String, Object> m = root;
		for (int i = 0; i < path.length - 1; i++) {
			Object child = m.get(path[i]);
			if (!(child instanceof Map)) {
				m.put(path[i], child = new LinkedHashMap<String, Object>());
			}
			m = (Map<String, Object>) child;
		}
		m.put(path[path.length - 1], value);
	}
}
