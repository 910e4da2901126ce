/*
 * Runs an import job. Files attached to the job are read by a csv, Excel or json reader, and each
 * row is mapped by the file scheme. The rows are written through a DataCopyOutput backed by a
 * consumer built from the scheme and the trigger. Written rows wait in pending until the consumer
 * records a $action on them; settle then counts and logs them. onError marks or leaves rows
 * depending on the kind of failure and decides whether the run stops. On any error that escapes,
 * the output is rolled back, the status is set to failed and an error log is saved.
 */
package kd.isc.iscb.platform.core.dc.f.i;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.dc.e.BizBatchException;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileCounterJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJobLogger;
import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.DataFileSchema;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.ImportJobFileIterator;
import kd.isc.iscb.platform.core.dc.f.SimpleFieldMapping;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.t.json.JsonFileReader;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyConsumer;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据导入作业：读取作业附件面板上的文件（json/xlsx/xls/csv），转换字段后经数据集成的写入器写入目标集成对象，逐行记录导入日志。
 */
public class ImportDataFileJob extends DataFileJob {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "DATA_FILE_IMPORT";
		}

		@Override
		public Job restore(String title, String param) {
			// Restores the job from the stored JSON parameter's ID entry.
			return new ImportDataFileJob(title, ((Map<?, ?>) Json.toObject(param)).get(ID));
		}

		@Override
		public String getOwnerEntity() {
			return DataFileAction.IMPORT.getJobFormId();
		}
	};

	/**
	 * Volatile because run sets it while getConsumer may read it; it stays null until run builds
	 * it.
	 */
	private volatile DataCopyConsumer consumer;
	// 已写入但尚未计数和记录日志的行（批量写入时等待提交）
	private final List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();

	public ImportDataFileJob(DynamicObject job) {
		super(job, DataFileAction.IMPORT);
		this.param = new ImportSchema(this.job);
	}

	public ImportDataFileJob(String title, Object jobId) {
		super(title, jobId, DataFileAction.IMPORT);
		this.param = new ImportSchema(this.job);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return D.l(jobId);
	}

	public DataCopyConsumer getConsumer() {
		return consumer;
	}

	@Override
	public void run() {
		DynamicObject meta = ((ImportSchema) param).getMeta();
		status = ExecutionStatus.EXECUTIONING;
		ConnectionWrapper cn = null;
		ObjectReader<Map<String, Object>> reader = null;
		DataCopyOutput output = null;
		int rows = 0;
		try {
			cn = DataFileUtils.getConnection(meta);
			consumer = createConsumer(meta, cn);
			// The import start log takes the consumer, so it follows the consumer's creation.
			DataFileJobLogger.saveStartLogForImport(job, counter, consumer);
			ScheduleManager.submit(new DataFileCounterJob(this), DataFileCounterJob.INTERVAL);
			reader = createReader(meta);
			output = new DataCopyOutput(consumer);
			SimpleFieldMapping mapping = new SimpleFieldMapping(getSchema(), DataFileAction.IMPORT);
			for (Map<String, Object> src = reader.read(); src != null; src = reader.read()) {
				SignalManager.checkCancelSignal();
				// rows counts every row read, whether written or failed, and becomes the total
				// count.
				rows++;
				Map<String, Object> tar = mapping.mapping(src);
				// Added to pending before writing, so onError can fail it if the write throws.
				pending.add(tar);
				try {
					output.write(tar);
				} catch (Throwable e) {
					onError(e);
				}
				// Called after every row, so rows that a batch has flushed are logged as soon as
				// their results exist.
				settle();
			}
			try {
				// Commit flushes any last batch; its failure goes through onError like a row
				// error.
				output.commit();
			} catch (Throwable e) {
				onError(e);
			}
			settle();
			counter.setTotalCount(rows);
			status = ExecutionStatus.FINISHED;
			DataFileJobLogger.saveSuccessLog(job, counter);
		} catch (Throwable e) {
			status = ExecutionStatus.FAIL;
			if (output != null) {
				// Only when output exists; an error while opening the connection, consumer or
				// reader has nothing to roll back.
				output.rollback(e);
			}
			counter.setTotalCount(rows);
			// Without a consumer the generic job error log is used, because the import variant is
			// given this job.
			if (consumer == null) {
				DataFileJobLogger.saveErrorLog(job, e, counter);
			} else {
				DataFileJobLogger.saveErrorLogForImport(this, e, counter);
			}
			throw D.e(e);
		} finally {
			if (output != null) {
				output.dispose();
			}
			DbUtil.close(reader);
			DbUtil.close(cn);
		}
	}

	/** 计数并记录已有写入结果的行 */
	private void settle() {
		// Rows stay pending until the consumer sets $action on them. Only those rows are counted,
		// logged and removed, in their original order.
		Iterator<Map<String, Object>> it = pending.iterator();
		while (it.hasNext()) {
			Map<String, Object> tar = it.next();
			if (tar.get("$action") != null) {
				it.remove();
				refreshCounter(tar);
				DataFileJobLogger.writeSuccessLog(tar, this);
			}
		}
	}

	/**
	 * 批量接口的部分失败（BizBatchException）已写在各行的结果中，由 settle 记录；其他错误使未完成的行失败。
	 */
	private void onError(Throwable e) {
		// For a BizBatchException the results are already on each row, so nothing is marked here
		// and settle logs the rows.
		if (!(e instanceof BizBatchException)) {
			// The rows are copied and pending is cleared, so the failed rows leave pending before
			// they are logged.
			List<Map<String, Object>> failed = new ArrayList<Map<String, Object>>(pending);
			pending.clear();
			for (Map<String, Object> tar : failed) {
				setFailedAction(tar, e);
				refreshCounter(tar);
			}
			if (e instanceof TaskCancelException) {
				// Cancellation stops the job after the rows are marked but before they are logged.
				throw (TaskCancelException) e;
			}
			// One failed row gets its own log entry; several rows share one batch log with the
			// error text.
			if (failed.size() == 1) {
				DataFileJobLogger.writeFailLog(failed.get(0), this, e);
			} else if (failed.size() > 1) {
				DataFileJobLogger.writeBatchFailLog(failed, this, StringUtil.toString(e));
			}
		}
		// Under break-on-error or rollback-on-error, the settled rows are logged and a
		// HandledException ends the loop through run's failure path. Otherwise the import
		// continues with the next row.
		if (consumer.isBreakOnError() || consumer.isRollbackOnError()) {
			settle();
			throw new HandledException(e.getMessage(), e);
		}
	}

	private DataCopyConsumer createConsumer(DynamicObject meta, ConnectionWrapper cn) {
		Map<String, List<String>> judgeFields = new LinkedHashMap<String, List<String>>();
		// judgeFields holds main-table candidate keys under "$", while fields uses "" for the main
		// table.
		judgeFields.put("$", new ArrayList<String>());
		Map<String, Set<String>> fields = new LinkedHashMap<String, Set<String>>();
		fields.put("", new LinkedHashSet<String>());
		Map<String, DataType> props = Util.getProperties(meta);
		for (DynamicObject f : getSchema().getDynamicObjectCollection("fields")) {
			String[] path = f.getString("field").split("\\.");
			// For example, with field entries.material.number where only entries is an entry
			// collection, d is 1, the table is entries and the field is material.number.
			int d = entryDepth(props, path);
			String table = join(path, 0, d);
			String field = join(path, d, path.length);
			Set<String> set = fields.get(table);
			if (set == null) {
				fields.put(table, set = new LinkedHashSet<String>());
			}
			set.add(field);
			if (f.getBoolean("candidate_key")) {
				// Candidate keys are grouped by table, with main-table keys under "$".
				add(judgeFields, d == 0 ? "$" : table, field);
			}
		}
		DynamicObject trigger = getTrigger();
		List<String> actions = new ArrayList<String>();
		Object entries = DataFileUtils.get(trigger, "actions");
		if (entries instanceof Collection) {
			for (Object e : (Collection<?>) entries) {
				String a = D.s(((DynamicObject) e).get("tar_action_number"));
				if (a != null) {
					actions.add(a);
				}
			}
		}
		if (actions.isEmpty()) {
			// With no configured action, TABLE objects default to _SAVE and all others to save.
			actions.add("TABLE".equals(meta.getString("type")) ? TableAction._SAVE.name() : "save");
		}
		String mode = D.s(DataFileUtils.get(trigger, "mode"));
		// A missing or zero batch_size becomes 1.
		int batchSize = Math.max(1, D.i(DataFileUtils.get(trigger, "batch_size")));
		// A missing mode means ResumeOnError; any other text must name a Mode constant, or valueOf
		// throws.
		return new DefaultDataCopyConsumer(meta, cn, judgeFields, actions, D.s(DataFileUtils.get(trigger, "proxy_user")),
				fields, batchSize, mode == null ? DefaultDataCopyConsumer.Mode.ResumeOnError : DefaultDataCopyConsumer.Mode.valueOf(mode),
				null, null, null, null, counter) {

			@Override
			public void saveTargetErrorLog(Throwable e, Map<String, Object> tar) {
				// Per-row errors that the consumer reports are written to this job's import log.
				DataFileJobLogger.writeFailLog(tar, ImportDataFileJob.this, e);
			}
		};
	}

	private ObjectReader<Map<String, Object>> createReader(DynamicObject meta) throws Exception {
		FileIterator it = new ImportJobFileIterator(job.getPkValue());
		String type = DataFileUtils.getFileType(job);
		if ("csv".equals(type)) {
			return new CsvReader(it);
		}
		if ("xlsx".equals(type) || "xls".equals(type)) {
			return new ExcelFileReader(it, getExcelJudgeFields(meta), "xls".equals(type) ? ExcelType.XLS : ExcelType.XLSX,
					new FileTag(meta.get("group_id")));
		}
		// Any type other than csv, xlsx or xls is read as json.
		return new JsonFileReader(it);
	}

	/** Excel 表头（列名）中各层的候选键：""为主表，分录为分录路径 */
	private Map<String, List<String>> getExcelJudgeFields(DynamicObject meta) {
		// Keys here are column-name paths, built from aliases, rather than field paths; "" stands
		// for the main table.
		Map<String, List<String>> judge = new HashMap<String, List<String>>();
		judge.put("", new ArrayList<String>());
		Map<String, DataType> props = Util.getProperties(meta);
		for (DynamicObject f : getSchema().getDynamicObjectCollection("fields")) {
			String alias = D.s(f.get("alias"));
			String[] column = (alias != null ? alias : f.getString("field")).split("\\.");
			// The cap keeps at least one column segment for the field: field lines.qty with alias
			// qty gives d 0, so its key goes under "".
			int d = Math.min(entryDepth(props, f.getString("field").split("\\.")), column.length - 1);
			for (int i = 1; i <= d; i++) {
				// Each entry-level prefix gets a list even without candidate keys; for example,
				// alias lines.qty registers lines.
				judge.putIfAbsent(join(column, 0, i), new ArrayList<String>());
			}
			if (f.getBoolean("candidate_key")) {
				add(judge, join(column, 0, d), join(column, d, column.length));
			}
		}
		return judge;
	}

	/** 路径前几段是分录 */
	private static int entryDepth(Map<String, DataType> props, String[] path) {
		// Counts leading segments that are entry collections, descending into each one's
		// properties; the last segment is never counted. For example, with entries and sub both
		// entry collections, entries.sub.qty gives 2. An unknown or plain segment stops the count.
		int d = 0;
		for (int i = 0; i < path.length - 1 && props != null; i++) {
			DataType t = props.get(path[i]);
			if (!(t instanceof EntryCollectionType)) {
				break;
			}
			d = i + 1;
			props = ((EntryCollectionType) t).getProperties();
		}
		return d;
	}

	private static String join(String[] path, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			// For example, joining a,b,c from 1 to 3 gives b.c, and from equal to to gives "".
			sb.append(i > from ? "." : "").append(path[i]);
		}
		return sb.toString();
	}

	private static void add(Map<String, List<String>> map, String key, String value) {
		List<String> list = map.get(key);
		if (list == null) {
			map.put(key, list = new ArrayList<String>());
		}
		// Duplicates are ignored, so a key listed twice is kept once.
		if (!list.contains(value)) {
			list.add(value);
		}
	}

	private static class ImportSchema extends DataFileSchema {

		ImportSchema(DynamicObject job) {
			super(job, DataFileAction.IMPORT);
		}

		DynamicObject getMeta() {
			return meta;
		}
	}

	/** CSV 文件：首行为列名（带点的列名为下级字段），空值读为 null */
	private static class CsvReader extends DataFileReader {
		private CsvFileReader reader;
		/**
		 * Holds the header of the current file; each file's first line becomes its header.
		 */
		private List<Object> header;

		CsvReader(FileIterator it) {
			super(it);
		}

		@Override
		public Map<String, Object> read() {
			try {
				while (true) {
					if (reader != null) {
						List<Object> line = reader.readLine();
						if (line == null) {
							// At the end of a file, closing resets reader and header, so the next
							// file is read with its own header line.
							close();
							continue;
						}
						if (header == null) {
							header = line;
						} else if (line.size() > 1 || !StringUtil.isEmpty(D.s(line.get(0)))) {
							return toMap(line);
						}
						continue;
					}
					InputStream in = nextFileStream();
					if (in == null) {
						// Returning null ends reading after the last file.
						return null;
					}
					reader = new CsvFileReader(in, ",", false);
				}
			} catch (RuntimeException e) {
				// Unchecked exceptions pass through unchanged; checked ones are wrapped as a file
				// read failure.
				throw e;
			} catch (Exception e) {
				throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
			}
		}

		private Map<String, Object> toMap(List<Object> line) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < header.size(); i++) {
				String name = D.s(header.get(i));
				if (StringUtil.isEmpty(name)) {
					continue;
				}
				String v = i < line.size() ? D.s(line.get(i)) : null;
				DataFileUtils.putPath(row, name.split("\\."), StringUtil.isEmpty(v) ? null : v);
			}
			return row;
		}

		@Override
		public int getTotalCount() {
			// Reports -1, meaning the row total is not known in advance.
			return -1;
		}

		@Override
		public void close() {
			if (reader != null) {
				reader.close();
				reader = null;
			}
			// header is reset even when there is no reader.
			header = null;
		}
	}
}
