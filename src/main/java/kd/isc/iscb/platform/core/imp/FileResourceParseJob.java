/*
 * Parses the uploaded DTS attachment files of one import header into staging rows, with each line
 * of a file holding one JSON resource. run first finds the header's main resource entity and lists
 * the attachments, then preloads the keys already staged for this header, then reads each file. A
 * file is kept only if some line is a non-reference record of the main entity. Its records go to
 * T_ISCB_DTS_IMP_MRS2 or T_ISCB_DTS_IMP_RRS2 according to their $isref flag, and the two key sets
 * drop duplicates across files and reruns. The atomic counters and the volatile file name feed
 * getRealtimeProgress while run works, and the header ends marked parsed with a summary, or failed
 * on an exception.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public final class FileResourceParseJob extends AbstractFileResourceJob {
	public static final JobFactory FACTORY = new FileResourceParseJobFactory();
	/**
	 * Set first in run, because isValid compares each record's $entityname against it.
	 */
	private String mainResEntity;

	public FileResourceParseJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String refreshProgress() {
		// Counts valid files over all files, e.g. "3/10"; omitted files are not counted in the
		// numerator.
		return completed_files + "/" + total_files;
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("解析 ").append(total_files).append(" 个文件");
		sb.append("，有效文件：").append(completed_files).append('个');
		// The omitted count is appended only when at least one file name was recorded as omitted.
		if (!omitted_file_names.isEmpty()) {
			sb.append("，忽略文件：").append(omitted_files).append("个。");
		}
		return sb.toString();
	}

	/**
	 * Longer form written to the header remark by setParsed, where it is trimmed to 255 chars; it
	 * adds the omission reason and a bulleted list of omitted file names, one per line.
	 */
	private String getDetailedSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("解析 ").append(total_files).append(" 个文件");
		sb.append("，有效文件：").append(completed_files).append('个');
		if (omitted_file_names.isEmpty()) {
			sb.append('。');
		} else {
			sb.append("，忽略文件：").append(omitted_files).append("个。")
					.append("忽略原因：文件类型为非主资源文件类型。");
			sb.append("\r\n\r\n\r\n").append("忽略的文件是：").append("\r\n● ").append(StringUtil.join(omitted_file_names, "\r\n● "));
		}
		return sb.toString();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		int current_count = this.current_count.get();
		int completed_files = this.completed_files.get();
		// current_count is -1 while a file's text is still being read, so the description names
		// file number completed+1; otherwise it shows the file name with lines handled over lines
		// in the file, e.g. "a.dts(5/20) ...".
		if (current_count < 0) {
			return new Job.Progress(total_files, completed_files, "读取第" + (completed_files + 1) + "个文件...");
		} else {
			String description = (current_file + "(" + current_completed + "/" + current_count + ") ...");
			return new Job.Progress(total_files, completed_files, description);
		}
	}

	/**
	 * Set once in run, before any file is parsed.
	 */
	private int total_files = 0;
	private AtomicInteger completed_files = new AtomicInteger(0);
	private AtomicInteger omitted_files = new AtomicInteger(0);
	/**
	 * Names of files rejected by isValid, listed only in the detailed summary.
	 */
	private List<String> omitted_file_names = new ArrayList<String>();
	private volatile String current_file;
	/**
	 * -1 marks a file being read; resetProgress replaces it with the file's line count once the
	 * text is split.
	 */
	private AtomicInteger current_count = new AtomicInteger(-1);
	private AtomicInteger current_completed = new AtomicInteger(0);
	/**
	 * Cache from entity name to display title, filled lazily by innerGetEntityTitle.
	 */
	private Map<String, String> entities = new HashMap<String, String>(32);
	/**
	 * Keys "pk@title" of reference and main resources already staged for this header, loaded from
	 * the tables first so each resource is inserted at most once per table, even on a rerun or
	 * when it repeats across files.
	 */
	private HashSet<String> ref_imported = new HashSet<String>(256);
	private HashSet<String> main_imported = new HashSet<String>(256);

	@Override
	public void run() {
		long id = getId();
		try {
			// Loaded before any file is read, since isValid depends on it.
			this.mainResEntity = loadMainResEntity();
			List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp", id);
			SignalManager.checkCancelSignal();
			this.total_files = files.size();
			// Runs before parsing so that rows staged by an earlier run suppress reinserts.
			loadParsedResources();
			parseResourceFiles(files);
			FileResourceUtil.setParsed(id, getDetailedSummary());
		} catch (Exception e) {
			FileResourceUtil.setFailed(id);
			throw D.e(e);
		}
	}

	private String loadMainResEntity() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT fres_type FROM t_iscb_dts_imp_header WHERE fid=?";
			Object value = DbUtil.executeScalar(cn, sql,
					Collections.singletonList((Object) getId()),
					Collections.singletonList(Types.BIGINT));
			String entityTitle = D.s(value);
			// A header without a resource type defaults to isc_metadata_schema.
			if (entityTitle == null)
				return "isc_metadata_schema";
			// fres_type holds a title in the form built by getEntityTitle, e.g.
			// "Schema(isc_metadata_schema)", and the entity name is taken from inside its last
			// parentheses.
			return FileResourceUtil.getEntityName(entityTitle);
		} finally {
			DbUtil.close(cn);
		}
	}

	private void loadParsedResources() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			loadParsedResources(cn, "T_ISCB_DTS_IMP_RRS2", ref_imported);
			loadParsedResources(cn, "T_ISCB_DTS_IMP_MRS2", main_imported);
		} finally {
			DbUtil.close(cn);
		}
	}

	private void loadParsedResources(Connection cn, String table, HashSet<String> imported) {
		// Keys are built from ftype, the stored entity title, which matches the key built by
		// saveResourceData.
		String sql = "SELECT fres_pk,ftype FROM " + table + " WHERE fid=?";
		for (DataRow row : DbUtil.executeList(cn, sql,
				Collections.singletonList(getId()),
				Collections.singletonList(Types.BIGINT))) {
			Object entityTitle = row.get("ftype");
			Object resPk = row.get("fres_pk");
			imported.add(generateResKey(entityTitle, resPk));
		}
	}

	private void parseResourceFiles(List<Map<String, Object>> files) {
		for (Map<String, Object> file : files) {
			SignalManager.checkCancelSignal();

			// Reading happens before the validity check, so a rejected file is still downloaded
			// and split.
			String[] jsons = readDtsFile(file);
			String fileName = getFileName(file);
			resetProgress(jsons, fileName);

			if (isValid(jsons)) {
				parseResourceFile(jsons, fileName);
				// completed_files counts valid files, not lines.
				completed_files.incrementAndGet();
			} else {
				omitted_file_names.add(fileName);
				omitted_files.incrementAndGet();
			}
		}
	}

	private boolean isValid(String[] jsons) {
		// Scans lines from last to first and stops at the first record whose $isref D.x reads as
		// false and whose entity is the main one; lines that parse to null are skipped.
		for (int i = jsons.length - 1; i >= 0; i--) {
			String json = jsons[i];
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			if (data != null) {
				String realEntity = (String) data.get("$entityname");
				boolean isMainRes = !D.x(data.get("$isref"));
				if (isMainRes && mainResEntity.equals(realEntity)) {
					return true;
				}
			}
		}
		return false;
	}

	private void parseResourceFile(String[] jsons, String file) {
		for (String json : jsons) {
			SignalManager.checkCancelSignal();

			// Incremented before parsing, so lines that parse to null still count toward the
			// file's progress.
			current_completed.incrementAndGet();

			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			if (data != null) {
				saveResourceData(data, file);
			}
		}
	}

	private void saveResourceData(Map<String, Object> data, String file) {
		boolean isRef = D.x(data.get("$isref"));
		// The stored content always carries $isref false; the original flag only picks the table.
		data.put("$isref", Boolean.FALSE);
		String json = Json.toString(data);
		// The file name is trimmed to 50 chars for the FFILE column.
		file = StringUtil.trim(file, 50);

		String entityTitle = innerGetEntityTitle(D.s(data.get("$entityname")));
		Object resPk = data.get("id");

		if (isRef) {
			// Set.add returns false for a key already present, so a duplicate is dropped without a
			// query; the add comes before the save because the save reads the set size as its
			// sequence.
			if (ref_imported.add(generateResKey(entityTitle, resPk))) {
				saveRefResource(json, data, entityTitle, file);
			}
		} else {
			if (main_imported.add(generateResKey(entityTitle, resPk))) {
				saveMainResource(json, data, entityTitle, file);
			}
		}
	}

	private String generateResKey(Object entityTitle, Object resPk) {
		// E.g. id 123 of title "Schema(isc_metadata_schema)" gives
		// "123@Schema(isc_metadata_schema)".
		return resPk + "@" + entityTitle;
	}

	private void saveMainResource(String json, Map<String, Object> data, String entityTitle, String file) {
		// seq is the set size after this key was added, so preloaded keys count too: with 3 rows
		// already staged, the next new resource gets 4.
		int seq = main_imported.size();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		// The same time field read from the existing local record, or null, stored beside the
		// incoming resTime.
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		// Main rows are staged as UPDATE, reference rows as INSERT.
		String operation = "UPDATE";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		// A missing source trace is stored as a single space.
		sourceTrace = (sourceTrace == null ? " " : sourceTrace);

		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE, "
				+ "        FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?,    ?,?,?,?,?,"
				+ "    ?,?,?,?,?)";
		// Types match the values and the column list by position; in this table FTYPE comes after
		// FRES_PK.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
				name, number, resTime, localTime, state,
				json, resPk, entityTitle, file, sourceTrace);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private String getNumber(Map<String, Object> data) {
		String number = D.s(data.get("number"));
		return number == null ? "(无)" : number;
	}

	private Timestamp getLocalTime(String entity, String pk) {
		String field = getTimeField(entity);
		// The local record is queried only when the entity's metadata declares the time field;
		// otherwise, or when no record has this id, the result is null.
		boolean hasField = EntityMetadataCache.getDataEntityType(entity)
				.getProperties().containsKey(field);
		DynamicObject obj = null;
		if (hasField) {
			// A numeric pk is turned into a Long so the filter matches a numeric primary key.
			Object id = FileResourceUtil.parseResPK(pk, entity);
			obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) });
		}
		return obj == null ? null : D.t(obj.get(field));
	}

	private String getTimeField(String entity) {
		String field;
		// isc_apic_permission is compared by created_time, every other entity by modifytime.
		switch (entity) {
		case "isc_apic_permission":
			field = "created_time";
			break;
		default:
			field = "modifytime";
			break;
		}
		return field;
	}

	private void saveRefResource(String json, Map<String, Object> data, String entityTitle, String file) {
		int seq = ref_imported.size();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		String operation = "INSERT";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		sourceTrace = (sourceTrace == null ? " " : sourceTrace);

		// Here FTYPE follows FNUMBER, so the types and values follow this table's order, not the
		// main table's.
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FTYPE,FRES_TIME,"
				+ "    FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?, "
				+ "    ?,?,?,?,"
				+ "    ?,?,?,?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
				Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
				name, number, entityTitle, resTime,
				localTime, state, json, resPk, file, sourceTrace);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private String getResName(Map<String, Object> data) {
		Object value = data.get("name");
		String s;
		// A multilingual name arrives as a map and only its zh_CN value is used; a missing name
		// gives the placeholder.
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			s = D.s(map.get("zh_CN"));
		} else {
			s = D.s(value);
		}
		return s == null ? "(无)" : s;
	}

	private String innerGetEntityTitle(String entity) {
		String title = entities.get(entity);
		if (title == null) {
			title = FileResourceUtil.getEntityTitle(entity);
			entities.put(entity, title);
		}
		return title;
	}

	private void resetProgress(String[] jsons, String file) {
		current_file = file;
		// Set after the split, which switches the progress from reading to counting lines.
		current_count.set(jsons.length);
		current_completed.set(0);
	}

	private String getFileName(Map<String, Object> file) {
		// E.g. name "res" and type "dts" give "res.dts".
		return file.get("name") + "." + file.get("type");
	}

	private String[] readDtsFile(Map<String, Object> file) {
		// Set to -1 before the download so the progress shows the file as being read.
		current_count.set(-1);
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		String content = NetUtil.readText(fileService.getInputStream((String) file.get("srcUrl")));
		// Each line is taken as one JSON record.
		return content.split("\\n");
	}
}
