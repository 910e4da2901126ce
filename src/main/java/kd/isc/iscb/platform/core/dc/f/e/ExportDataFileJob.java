/*
 * Runs an export job. It opens the integration object's connection and reads rows through a data
 * copy provider that is filtered and ordered by the scheme. Each row is mapped with the file
 * scheme and fed to a csv, Excel or json writer chosen by the job's file type. Status moves from
 * executing to finished or failed, logs are saved at start, success and error, and a counter job
 * is scheduled for progress. FACTORY recreates a job from its stored parameter.
 */
package kd.isc.iscb.platform.core.dc.f.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileCounterJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJobLogger;
import kd.isc.iscb.platform.core.dc.f.DataFileSchema;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.ExportJobFileBinding;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.SimpleFieldMapping;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileWriter;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.t.json.JsonFileWriter;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyProvider;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * 数据导出作业：按导出方案查询集成对象，转换字段后写入 json/xlsx/xls/csv 文件，文件挂到作业的附件面板上。
 */
public class ExportDataFileJob extends DataFileJob {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "DATA_FILE_EXPORT";
		}

		@Override
		public Job restore(String title, String param) {
			// The stored parameter is JSON whose ID entry holds the job id.
			return new ExportDataFileJob(title, ((Map<?, ?>) Json.toObject(param)).get(ID));
		}

		@Override
		public String getOwnerEntity() {
			return DataFileAction.EXPORT.getJobFormId();
		}
	};

	public ExportDataFileJob(DynamicObject job) {
		super(job, DataFileAction.EXPORT);
		// Both constructors wrap the loaded job record in an ExportSchema, which supplies the
		// integration object, the file scheme and the primary key.
		this.param = new ExportSchema(this.job);
	}

	public ExportDataFileJob(String title, Object jobId) {
		super(title, jobId, DataFileAction.EXPORT);
		this.param = new ExportSchema(this.job);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return D.l(jobId);
	}

	@Override
	public void run() {
		export();
	}

	/**
	 * 同步执行导出，出错时记录到作业上并抛出。
	 */
	public void export() {
		ExportSchema p = (ExportSchema) param;
		status = ExecutionStatus.EXECUTIONING;
		DataFileJobLogger.saveStartLog(job, counter);
		ScheduleManager.submit(new DataFileCounterJob(this), DataFileCounterJob.INTERVAL);
		ConnectionWrapper cn = null;
		DataCopyInput input = null;
		ObjectWriter<Map<String, Object>> writer = null;
		try {
			cn = DataFileUtils.getConnection(p.getMeta());
			input = new DataCopyInput(createProvider(p, cn));
			List<String> columns = getColumns();
			writer = createWriter(p, columns);
			// Csv gets the column names as its first line, then value lists in column order; the
			// other formats take the mapped map directly.
			CsvFileWriter csv = writer instanceof CsvFileWriter ? (CsvFileWriter) writer : null;
			if (csv != null) {
				csv.writeLine(new ArrayList<Object>(columns));
			}
			SimpleFieldMapping mapping = new SimpleFieldMapping(p.getFileschema(), DataFileAction.EXPORT);
			for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
				// Checked before each row; anything it throws goes through the catch below.
				SignalManager.checkCancelSignal();
				Map<String, Object> tar = mapping.mapping(src);
				if (csv != null) {
					csv.writeLine(values(tar, columns));
				} else {
					writer.write(tar);
				}
				refreshCounter(tar);
			}
			// Commit comes after the last row, so a failure earlier never reaches it.
			writer.commit();
			status = ExecutionStatus.FINISHED;
			DataFileJobLogger.saveSuccessLog(job, counter);
		} catch (Throwable e) {
			status = ExecutionStatus.FAIL;
			DataFileJobLogger.saveErrorLog(job, e, counter);
			// The error is logged on the job before it is rethrown.
			throw D.e(e);
		} finally {
			// Cleanup runs in order: writer, then input, then connection, whether or not the
			// export failed.
			DbUtil.close(writer);
			if (input != null) {
				input.dispose();
			}
			DbUtil.close(cn);
		}
	}

	@SuppressWarnings("unchecked")
	private DefaultDataCopyProvider createProvider(ExportSchema p, ConnectionWrapper cn) {
		// The fields to read come from the scheme's field paths, turned into a nested map with 1
		// at each leaf.
		List<String> names = new ArrayList<String>();
		for (DynamicObject f : p.getFileschema().getDynamicObjectCollection("fields")) {
			names.add(f.getString("field"));
		}
		Map<String, Object> requires = toFieldMap(names, 1);
		String json = D.s(DataFileUtils.get(job, "params"));
		// The job's params JSON feeds both the filter values and the provider.
		Map<String, Object> params = json == null ? new HashMap<String, Object>() : (Map<String, Object>) Json.toObject(json);
		// With a primary key, rows come ordered by it ascending; without one, no order is
		// requested.
		List<Pair<String, String>> orderBy = p.getPk() == null ? Collections.<Pair<String, String>>emptyList()
				: Collections.singletonList(new Pair<String, String>(p.getPk(), "asc"));
		return new DefaultDataCopyProvider(p.getMeta(), cn, requires, getFilter(params), orderBy, null, params, counter);
	}

	/** 导出方案的过滤条件（分录 filter_entries，同集成方案），比较值为空时取参数 filter_value_var 的值 */
	private List<Map<String, Object>> getFilter(Map<String, Object> params) {
		// Entries are copied in order with their brackets and links kept, so the provider gets the
		// same condition structure.
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		Object entries = DataFileUtils.get(getTrigger(), "filter_entries");
		if (entries instanceof Collection) {
			for (Object o : (Collection<?>) entries) {
				DynamicObject e = (DynamicObject) o;
				Object value = e.get("filter_value_fixed");
				// When the fixed value's string form is null, the runtime parameter named by
				// filter_value_var supplies it.
				if (D.s(value) == null) {
					value = params.get(e.getString("filter_value_var"));
				}
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("filter_left_bracket", e.get("filter_left_bracket"));
				item.put("filter_column", e.get("filter_column"));
				item.put("filter_compare", e.get("filter_compare"));
				item.put("filter_value", value);
				item.put("filter_right_bracket", e.get("filter_right_bracket"));
				item.put("filter_link", e.get("filter_link"));
				filter.add(item);
			}
		}
		return filter;
	}

	/** 文件中的列名：别名，无别名时为字段名 */
	private List<String> getColumns() {
		List<String> columns = new ArrayList<String>();
		for (DynamicObject f : getSchema().getDynamicObjectCollection("fields")) {
			String alias = D.s(f.get("alias"));
			columns.add(alias != null ? alias : f.getString("field"));
		}
		return columns;
	}

	private ObjectWriter<Map<String, Object>> createWriter(ExportSchema p, List<String> columns) throws Exception {
		String type = DataFileUtils.getFileType(job);
		// max_file_size is given in MB per file. Zero or missing falls back to the global byte
		// limit shifted down 20 bits, with a minimum of 1: the 100 MB default gives 100, and a
		// 500000-byte limit gives 0, then 1.
		long maxMB = D.l(DataFileUtils.get(getTrigger(), "max_file_size"));
		if (maxMB <= 0) {
			maxMB = Math.max(1, DataFileUtils.getMaxFileSize() >> 20);
		}
		boolean compress = D.x(DataFileUtils.get(getTrigger(), "compress"));
		FileBinding binding = new ExportJobFileBinding(job.getPkValue(), type, job.getString("name"), maxMB, compress);
		if ("csv".equals(type)) {
			// Csv uses a comma separator.
			return new CsvFileWriter(binding, ",", false);
		}
		FileTag tag = new FileTag(p.getMeta().get("group_id"));
		if ("xlsx".equals(type) || "xls".equals(type)) {
			// Excel gets the column names as a header tree with 0 at each leaf.
			return new ExcelFileWriter(binding, toFieldMap(columns, 0), tag, "xls".equals(type) ? ExcelType.XLS : ExcelType.XLSX);
		}
		// Any other type, json included, gets a json writer.
		return new JsonFileWriter(binding, tag);
	}

	/** 带点的字段路径转为层级结构（取数字段或表头），末级的值为 leaf */
	private static Map<String, Object> toFieldMap(List<String> columns, Object leaf) {
		// For example, columns a.b, a.c and d with leaf 1 give {a={b=1, c=1}, d=1}.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (String column : columns) {
			DataFileUtils.putPath(fields, column.split("\\."), leaf);
		}
		return fields;
	}

	private static List<Object> values(Map<String, Object> tar, List<String> columns) {
		List<Object> line = new ArrayList<Object>(columns.size());
		for (String column : columns) {
			Object v = PropertyEvaluator.getValue(tar, column.split("\\."));
			// Nested values are serialized to JSON text so that each csv cell holds one value;
			// other values pass through.
			line.add(v instanceof Map || v instanceof Collection || v instanceof Object[] ? Json.toString(v) : v);
		}
		return line;
	}

	private static class ExportSchema extends DataFileSchema {

		/**
		 * The EXPORT action selects the export job form.
		 */
		ExportSchema(DynamicObject job) {
			super(job, DataFileAction.EXPORT);
		}

		DynamicObject getMeta() {
			return meta;
		}

		String getPk() {
			return pK;
		}
	}
}
