/*
 * Re-runs data copy for comparison-execution detail rows whose compensation state is N or F.
 * execute picks the copy schema id, then compensateForProgress counts pending rows, registers the
 * task with SignalManager and calls doJob. doJob parses each row's stored source JSON, takes its
 * primary key and runs one filtered copy through DefaultDataCopyProvider, DataCopyMapping and
 * DataCopyOutput. One Repository and one Counter are shared across all rows. Each copied record's
 * detail row is marked S or F, and successes are added to the execution's fexecute_count.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.param.DataCompstConsumer;
import kd.isc.iscb.platform.core.datacomp.param.Repository;
import kd.isc.iscb.platform.core.dc.e.DataCopyAttachment;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyProvider;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class CompensateUtil {

	/**
	 * 执行数据补偿
	 * 
	 * @param data_comp_id
	 * @param executionId
	 * @param refresher
	 */
	public static void execute(long data_comp_id,Object executionId, IProgressRefresher refresher) {
		DynamicObject comp =  DataCompSchema.get(data_comp_id);
		Object trigger = comp.get("trigger");
		Counter counter = new Counter();
		// When the comparison has a trigger, its primary key is used as the copy schema id;
		// otherwise the stored data_copy_id is.
		if (trigger != null){
			DynamicObject execution = (DynamicObject) trigger;
			Object triggerId = execution.getPkValue();
			compensateForProgress(executionId,triggerId,refresher,counter);
		} else {
			Object data_copy_id = comp.get("data_copy_id");
			compensateForProgress(executionId,data_copy_id,refresher,counter);
		}
	}

	/**
	 * 执行数据补偿
	 * 
	 * @param executionId
	 * @param id
	 * @param refresher
	 * @param counter
	 */
	public static void dataCompensate(String executionId, Object id, IProgressRefresher refresher, Counter counter) {
		// Same run as execute, but the caller supplies the copy schema id and the Counter, so it
		// can read the totals afterwards.
		compensateForProgress(executionId, id, refresher, counter);
	}

	private static void compensateForProgress(Object executionId, Object id, IProgressRefresher refresher, Counter counter) {
		// The execution id, as a string, is the only bind value for both the count query and the
		// row query.
		List<Object> values = Collections.singletonList(D.s(executionId));
		List<Integer> types = Collections.singletonList(java.sql.Types.VARCHAR);
		String sql = "select fsource_data,fsource_data_tag from "
				+ "t_isc_data_comp_exe_det where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";
		String sql2 = "select count(1) from t_isc_data_comp_exe_det where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";
		Connection cn = TX.getConnection("ISCB",true);
		try{
			// Registered under the execution id and unregistered in the finally block, so the
			// registration never outlives this call.
			SignalManager.registerBackTask(executionId.toString());
			int totalCount = (int) DbUtil.executeCount(cn, sql2, values, types);
			counter.setSyn_total_count(totalCount);
			// With nothing pending, the page is marked complete at once and no copy is set up.
			if (totalCount == 0){
				if (refresher != null)
					refresher.reset();
				return;
			}
			doJob(executionId,id, refresher, values, types, sql, cn, counter);
			
		} catch (Exception e) {
			// Every failure is first stored as a detail row of the execution. A cancel is then
			// rethrown after notifying the page, while any other exception ends here after
			// notifyError.
			saveErrorLog(e,executionId);
			if(e instanceof TaskCancelException) {
				if (refresher != null) {
					refresher.notifyCancel();
				}
				throw (TaskCancelException)e;
			} else if (refresher != null) {
				refresher.notifyError();
			}
		} finally {
			DbUtil.close(cn);
			SignalManager.unregisterTask(executionId.toString());
		}
	}

	private static void doJob(Object executionId, Object id, IProgressRefresher refresher, List<Object> values, List<Integer> types, String sql, Connection cn, Counter counter) {
		DynamicObject schema = DataCopySchema.get(D.l(id));
		String primaryKey = getPrimaryKey(schema);
		
		// The initial parameter gets an empty filter; the real per-record filter is set on the
		// repository later by prepareParam.
		DataCopyParam param = initByParams(primaryKey, null, schema);
		Repository repository = getRespository(param);
		repository.setExecutionId(executionId);
		repository.setTotalCount(counter.getSyn_total_count());
		// Rows are streamed, and the finally block closes the reader even when a row fails.
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types, 500);
		try {
			Map<String, Object> src = readSource(reader);
			while (src != null) {
				// Checked before each row so that a cancel request takes effect between records.
				checkCancelSignal();
				
				String fsource_data_tag = D.s(src.get("fsource_data_tag"));
				Object fsource_data;
				// A non-empty fsource_data_tag is preferred over fsource_data. Carriage returns,
				// line feeds and tabs are removed from it before parsing.
				if (StringUtil.isEmpty(fsource_data_tag)){
					fsource_data = Json.toObject(D.s(src.get("fsource_data")));
				} else {
					fsource_data = Json.toObject(fsource_data_tag.replaceAll("[\r\n\t]", ""));
				}

				// Rows whose JSON is not an object are skipped without changing their state.
				if (fsource_data instanceof Map) {
					@SuppressWarnings("unchecked")
					List<Object> list = Collections.singletonList(D.s(((Map<String, Object>)fsource_data).get(primaryKey)));
					prepareParam(primaryKey, repository, list);
					
					int count = executeDataCompstForProgress(repository, refresher, counter);
					// Each row's success count is added to the execution right away, not at the
					// end of the run.
					updateCount(executionId, cn, count);
				}
				
				src = readSource(reader);
			}
		} finally{
			DbUtil.close(reader);
		}
	}

	/**
	 * Overwrites the repository's comparison list and filter, so one Repository can serve one
	 * record after another.
	 */
	private static void prepareParam(String primaryKey, Repository repository, List<Object> list) {
		repository.setCompList(list);
		List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
		repository.setFilter(filterItems);
	}

	private static Repository getRespository(DataCopyParam param) {
		Repository repository = new Repository();
		repository.setPrimaryKey(getPrimaryKey(param.getSchema()));
		repository.setParam(param);
		// The consumer writes into the target schema of the same parameter.
		DataCompstConsumer consumer = new DataCompstConsumer(param.getTargetSchema(),param);
		repository.setConsumer(consumer);
		return repository;
	}

	private static void updateCount(Object executionId, Connection cn, int count) {
		// Zero successes write nothing.
		if (count <= 0) return;
		String sql = "update t_isc_data_comp_exe set fexecute_count = fexecute_count + " + 
		count + " where fid = ?";
		List<Object> values = Collections.singletonList(D.s(executionId));
		List<Integer> types = Collections.singletonList(Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, values, types);
		try {
			// Commits only when the connection is not in auto-commit mode. A failed commit is
			// stored as an error detail row and not rethrown.
			if (!cn.getAutoCommit()) cn.commit();
		} catch (SQLException e) {
			saveErrorLog(e,executionId);
		}
	}
	
	private static void checkCancelSignal(){
		SignalManager.checkCancelSignal();
	}
	

	/**
	 * 保存异常日志
	 * 
	 * @param e
	 * @param data_comp_exe_id
	 */
	public static void saveErrorLog(Throwable e, Object data_comp_exe_id) {
		// Each error entry is saved as a new isc_data_comp_exe_det record through the save
		// operation, linked to the execution.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
		log.set("data_comp_exe", data_comp_exe_id);
		log.set("createtime", new Timestamp(System.currentTimeMillis()));
		// With no exception, the message is a single space.
		String message = " ";
		if (e != null) {
			message = "失败! " + StringUtil.toString(e);
		}
		// message keeps at most 50 characters. The full text goes to message_tag only when it is
		// longer than 50; otherwise message_tag is null.
		log.set("message", StringUtil.trim(message, 50));
		log.set("message_tag", message.length() > 50 ? message : null);
		OperationServiceHelper.executeOperate("save", "isc_data_comp_exe_det", new DynamicObject[] { log }, OperateOption.create());
	}

	/**
	 * Returns the one field marked as primary key in the source metadata schema. It returns null
	 * when no field is marked or when two marked fields have different names; the same name marked
	 * twice is accepted.
	 */
	public static String getPrimaryKey(DynamicObject schema) {
		String pk = null;
		long src_schema_id = schema.getLong("source_schema_id");
		DynamicObject src_schema = MetaDataSchema.get(src_schema_id);
		for (DynamicObject item : src_schema.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				if (pk == null) {
					pk = field;
				} else if (!field.equals(pk)) {
					return null;
				}
			}
		}
		return pk;
	}

	/**
	 * 按指定的数据主键执行数据复制
	 * 
	 * @param executionId
	 * @param primaryKey
	 * @param list
	 * @param schema
	 */
	public static int executeDataCompst(Object executionId, String primaryKey, List<Object> list, DynamicObject schema) {
		// One-off path for a given key list. It uses no progress refresher, a new Counter and a
		// total taken from the list size, and returns the number of records copied without error.
		DataCopyParam param = initByParams(primaryKey, null, schema);
		Repository repository = getRespository(param);
		repository.setExecutionId(executionId);
		repository.setTotalCount(list.size());
		prepareParam(primaryKey, repository, list);
		return executeDataCompstBySchema(repository, null,new Counter());
	}

	private static int executeDataCompstForProgress(Repository repository, IProgressRefresher refresher, Counter counter) {
		return executeDataCompstBySchema(repository, refresher,counter);
	}

	private static int executeDataCompstBySchema(Repository repository,IProgressRefresher refresher, Counter counter) {
		// The provider reads source records under the repository's filter, sorted ascending by the
		// source primary key.
		DefaultDataCopyProvider provider = new DefaultDataCopyProvider(repository.getParam().getSourceSchema(), 
				repository.getParam().getSourceConnection(), repository.getParam().getSourceRequires(), repository.getFilter(), 
				Collections.singletonList(new Pair<String, String>(repository.getParam().getSourcePrimaryKey(), "asc")), null, null);
		DataCopyInput input = new DataCopyInput(provider);
		DataCopyOutput output = new DataCopyOutput(repository.getConsumer());
		try {
			return doDataCopy(input, output, repository,refresher, counter);
		} finally {
			// Disposal runs even when the copy throws, output first and then input.
			dispose(input, output);
		}
	}

	private static int doDataCopy(DataCopyInput input, DataCopyOutput output, Repository repository, IProgressRefresher refresher, Counter counter)  {
		// For each record, attachments are handled, fields are translated and OID mappings are
		// restored, then the result is written unless marked ignored.
		DataCopyMapping mapping = new DataCopyMapping(repository.getParam());
		Map<String, Object> src = input.read();
		Object pk = null;
		int errCount= 0,sucCount = 0;
		while (src != null) {
			try {
				pk = src.get(repository.getPrimaryKey());
				
				DataCopyAttachment.handleAttachmentFile(repository.getParam(), src);

				Map<String, Object> tar = mapping.translateAll(src);
				
				DataCopyOidLookup.restoreFromOidMapping(repository.getParam(), src, tar);

				// An ignored record is not written, but it is still marked S and counted as a
				// success.
				if (!MarkedReader.isIgnored(tar)) {
					output.write(tar);
				}
				
				// The first argument is the execution id, so the update targets this execution's
				// detail row for this key.
				updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk),"S","");

				sucCount++;
				counter.incSyn_suc_count(1);
			} catch (Exception e) {
				errCount ++;
				counter.incSyn_err_count(1);
				String message = StringUtil.toString(e);
				updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk),"F",message);
			}
			src = input.read();
		}

		if (refresher != null) {
			// If the filter matched no source record, every requested key counts as an error: one
			// key that no longer exists gives errCount 1.
			if (sucCount == 0 && errCount == 0){
				errCount = repository.getCompList().size();
			}
			refresher.setCount(sucCount, errCount);
			// Progress advances by the number of records handled in this call, against the
			// repository's total.
			refresher.refresh(sucCount + errCount,repository.getTotalCount());
		}

		return sucCount;
	}

	private static void updateCompensateState(Object pkValue, List pk,String flag,String exception) {
		// Nothing is updated when the execution id or the key list is null.
		if (pkValue == null || pk == null)
			return;
		String sql = "update t_isc_data_comp_exe_det set fcompensate_state = ?,fcompensate_log = ? ,fcompensate_log_tag = ? where fdata_comp_exe = ? and fsrc_pk in (?)";
		String s = pk.toString();
		String exception_tag = "";
		// An empty message is stored as a single space with an empty tag. A message longer than
		// 250 characters is cut to 250, with the full text in the tag; otherwise the tag is null.
		if (StringUtil.isEmpty(exception)){
			exception = " ";
		} else {
			exception_tag = exception.length() > 250 ? exception : null;
			exception = StringUtil.trim(exception, 250);
		}
		// The list's toString brackets are stripped, so a one-key list [42] binds as 42.
		List<Object> values = Arrays.asList(flag,exception,exception_tag,pkValue,s.substring(1, s.length() - 1 ));	// 去除[]，in使用
		List<Integer> types = Arrays.asList(Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR);

		// If the update throws, it is tried once more; a second failure propagates to the caller.
		try {
			executeUpdate(sql, values, types);
		} catch (Exception e) {
			executeUpdate(sql, values, types);
		}
		
	}

	private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
		// Each update runs on its own ISCB connection, closed in finally, apart from the
		// connection used for reading.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static DataCopyParam initByParams(String primaryKey, List<Object> list, DynamicObject schema) {
		// A null list gives a filter of one empty map, which carries no condition.
		List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
		return new DataCopyParam(schema, filterItems);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readSource(ObjectReader<DataRow> srcReader) {
		// Returns null at the end of data; a DataRow is turned into a plain map.
		Map<String, Object> data = (Map<String, Object>) srcReader.read();
		if (data != null) {
			data = CompUtil.dataRow2Map(data);
		}
		return data;
	}

	private static List<Map<String, Object>> constructFilterItems(String primaryKey, List<Object> filterItems) {
		
		if (filterItems == null) {
			return Collections.singletonList(new HashMap<String, Object>(0));
		}
		
		Map<String, Object> item = new HashMap<String, Object>();
		// The brackets are stored as Character values, unlike the empty String brackets CompUtil
		// uses.
		item.put("filter_left_bracket", '(');
		item.put("filter_column", primaryKey);
		item.put("filter_compare", "in");
		StringBuilder sb = new StringBuilder(filterItems.size());
		sb.append('[');
		int i = 1;
		// For keys 1 and 2 the value is "['1','2']"; the counter i leaves out the comma after the
		// last key.
		for (Object filterItem : filterItems){
			sb.append('\'');
			sb.append(filterItem);
			sb.append('\'');
			if (i++ < filterItems.size())	sb.append(',');
		}
		sb.append(']');
		item.put("filter_value", sb.toString());
		item.put("filter_right_bracket", ')');
		return Collections.singletonList(item);
	}

	private static void dispose(DataCopyInput input, DataCopyOutput output) {
		output.dispose();
		input.dispose();
	}
}
