/*
 * Copies base data from an external data source into the t_iscb_basic_data tables and records
 * progress in an isc_sync_data_log row. The constructor refuses to start while another log for the
 * same base schema is pending or in progress, unless that run has gone 30 minutes without an
 * update, and then opens a fresh log. invoke moves the log to processing and loads the data schema
 * and its data source. It queries through queryData, deletes the old rows in batches, inserts each
 * item read and finally marks the log succeeded or failed.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 基础资料对象
 * <p>
 * 用于执行基础资料的同步
 */
public abstract class AbstractSynData implements ISynData {
	/**
	 * 同步日志中错误标签字段
	 */
	private static final String FIELD_MESSAGE_TAG = "message_tag";
	/**
	 * 同步日志中错误信息字段
	 */
	private static final String FIELD_MESSAGE = "message";
	/**
	 * 同步日志的id字段
	 */
	private static final String FIELD_ID = "id";
	/**
	 * 同步日志表名
	 */
	private static final String ISC_SYNC_DATA_LOG = "isc_sync_data_log";
	/**
	 * 同步日志中存放状态的字段
	 */
	private static final String FIELD_STATUS = "status";
	protected static final String ENABLE_STR = "enable";
	protected static final String STATUS_STR = "status";
	protected DynamicObject log;
	protected DynamicObject baseSchema;
	private static Log logger = LogFactory.getLog(SyncBaseDataTask.class);

	public AbstractSynData(DynamicObject baseSchema) {
		this(baseSchema, true);
	}

	protected AbstractSynData(DynamicObject baseSchema, boolean isLog) {
		this.baseSchema = baseSchema;
		if (isLog) {
			// 查询执行中或处理中的日志
			QFilter qFilter = new QFilter("base_schema", "=", baseSchema.getLong(FIELD_ID));
			// Statuses 0 and 1 both count as an unfinished run for this schema.
			qFilter.and(FIELD_STATUS, "in", new String[] { "0", "1" });
			DynamicObject log = BusinessDataServiceHelper.loadSingle(ISC_SYNC_DATA_LOG,
					"id,status,modify_time,message,message_tag",
					new QFilter[] { qFilter });
			// A found log blocks the new run unless isJobOvertime holds; in that case the stale
			// log is marked failed with status 3 and the new run goes ahead. A status 0 log can
			// never be overtime, so it always blocks.
			if (log != null) {
				// 校验任务是否卡死
				if (isJobOvertime(log)) {
					log.set(FIELD_MESSAGE, "超过30分钟未更新状态，任务失败");
					log.set(FIELD_MESSAGE_TAG, "超过30分钟未更新状态，任务失败");
					// 更新日志
					SynDataUtil.updateStatus(log, "3");
				} else {
					throw new IscBizException("基础资料数据同步任务[" + baseSchema.getString("name") + "]已经在执行中");
				}
			}
			this.log = SynDataUtil.initLog(baseSchema.getLong(FIELD_ID), "isc_base_schema");
		}
	}

	public void invoke() {
		invoke(new ProgressCache(-1, -1));
	}

	/**
	 * 基础资料同步
	 * 流程：
	 * 1.更新状态为处理中
	 * 2.根据集成方案id查出集成方案
	 * 3.根据数据源id从连接管理器缓存中获取到数据库连接
	 * 4.从数据源查询数据
	 * 5.统计数据总量并更新日志； 如果有数据则删除基础资料
	 * 6.从数据库中读取数据； 缓存到基础资料表
	 * 7.更新状态为处理成功
	 * 8.释放资源
	 */
	@SuppressWarnings("unchecked")
	public void invoke(ProgressCache progress) {
		// 修改状态为处理中
		SynDataUtil.updateStatus(log, "1");

		long dataSchemaId = baseSchema.getLong("data_schema_id");

		// 根据集成方案id查询到对应的集成方案
		DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");

		// 根据集成方案id获取到集成对应的数据源
		long dataSourceId = dataSchema.getLong("group_id");
		// 根据数据源id查询数据源
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

		ConnectionWrapper connectionWrapper = null;
		ObjectReader<? extends Map<String, Object>> reader = null;
		// The license push is paired with popResLicense in finally, so it is undone both on
		// success and on any throwable.
		ConnectionManager.pushResLicense(true);
		try {
			// 根据指定dblink（在连接管理器缓存中）id获取到数据库连接
			connectionWrapper = ConnectionManager.getConnection(((Long) dataSource.get("dblink_id")));

			// 执行数据查询
			DataResp<? extends Map<String, Object>> resp = queryData(connectionWrapper, dataSchema);
			long count = resp.getCount();
			// 修改总数
			SynDataUtil.updateTotalCount(log, count, 0);
			// 存在数据则先删除旧数据
			if (count > 0) {
				deleteAllData(baseSchema.getLong(FIELD_ID));
			}
			reader = resp.getReader();
			// 处理数据
			handleData(baseSchema.getLong(FIELD_ID), dataSchemaId, reader, progress);
			// 修改状态为处理成功
			SynDataUtil.updateStatus(log, "2");
		} catch (Throwable e) {
			logger.warn("同步过程出错", e);
			// The full exception text goes to message_tag, while message gets at most the first
			// 200 characters through trim. The log is marked failed and the error recorded on
			// progress before it is rethrown.
			String s = StringUtil.toString(e);
			log.set(FIELD_MESSAGE, trim(s));
			log.set(FIELD_MESSAGE_TAG, s);
			SynDataUtil.updateStatus(log, "3");
			progress.setErr(e);
			throw D.e(e);
		} finally {
			ConnectionManager.popResLicense();
			DbUtil.close(reader);
			ConnectorUtil.close(connectionWrapper);
		}
	}

	private static String trim(String s) {
		if (s != null && s.length() > 200) {
			s = s.substring(0, 200);
		}
		return s;
	}

	/**
	 * 分批删除该基础资料方案下的全部数据
	 */
	private void deleteAllData(long baaseSchemaId) {
		// 下面的循环批量删除数据
		while (true) {
			// 获取一个数据库连接，指定不自动提交事务
			Connection cn = TX.__getAloneConnection("ISCB", false, "t_iscb_basic_data");
			// Each batch uses its own connection, taken without auto-commit and closed after the
			// batch. The loop ends when the query finds no row left; for example, 1200 rows go as
			// 500, 500 and 200, and a fourth query returns empty.
			try {
				// 查询到待删除的数据id
				List<DataRow> list = queryTop500FID(baaseSchemaId, cn);
				// 如果待删除的数据列表为空则直接退出
				if (list.isEmpty()) {
					return;
				}
				// 删除基础资料表和多语言数据
				deleteBasicData(cn, list);
			} finally {
				DbUtil.close(cn, true);
			}
		}

	}

	private List<DataRow> queryTop500FID(long baseSchemaId, Connection cn) {
		// Only ids are fetched, at most 500 per call, filtered by base schema id; the parameter
		// type -5 is java.sql.Types.BIGINT.
		String selectFidSql = "SELECT top 500 fid from t_iscb_basic_data where fbaseschema = ? ";
		List<Object> values = Collections.<Object>singletonList(baseSchemaId);
		List<Integer> types = Collections.singletonList(-5);
		return DbUtil.executeList(cn, selectFidSql, values, types);
	}

	/**
	 * 根据待删除数据列表中的数据id删除基础资料表和基础资料多语言表中的数据
	 *
	 * @param cn 数据库连接
	 * @param list 待删除列表
	 */
	private void deleteBasicData(Connection cn, List<DataRow> list) {
		// 构建请求参数
		List<Object> ids = new ArrayList<Object>(list.size());
		List<Integer> idTypes = new ArrayList<Integer>(list.size());
		StringBuilder deleteMainSql = new StringBuilder("delete from t_iscb_basic_data where fid in ");
		StringBuilder deleteMultiLangSql = new StringBuilder("delete from t_iscb_basic_data_l where fid in ");
		// 构建删除的sql
		StringBuilder whereSql = generateWhereAndParams(list, ids, idTypes);
		// 执行删除
		DbUtil.executeUpdate(cn, deleteMainSql.append(whereSql).toString(), ids, idTypes);
		// The same placeholder list and parameters serve both statements, so the main table and
		// the multi-language table lose rows for identical ids on the same connection.
		DbUtil.executeUpdate(cn, deleteMultiLangSql.append(whereSql).toString(), ids, idTypes);
	}

	/**
	 * 根据待处理数据列表构建sql和查询参数
	 *
	 * @param list 待处理数据列表
	 * @param ids 参数值
	 * @param idTypes 参数类型
	 * @return 查询sql
	 */
	private StringBuilder generateWhereAndParams(List<DataRow> list, List<Object> ids, List<Integer> idTypes) {
		// For three rows this builds "(?,?,?)" and appends three long ids and three BIGINT types,
		// keeping placeholders and parameters equal in number and order. The caller returns before
		// reaching here with an empty list, which would give "()".
		StringBuilder whereSql = new StringBuilder("(");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				whereSql.append(',');
			}
			whereSql.append('?');
			DataRow row = list.get(i);
			ids.add(D.l(row.get("fid")));
			idTypes.add(-5);
		}
		whereSql.append(')');
		return whereSql;
	}

	/**
	 * 处理数据，将数据存入基础资料表
	 *
	 * @param baseSchemaId baseSchemaId
	 * @param dataSchemaId dataSchemaId
	 * @param reader 从指定数据源查询到的数据迭代器
	 * @param progress 缓存执行次数
	 */
	private void handleData(long baseSchemaId,
			long dataSchemaId,
			ObjectReader<? extends Map<String, Object>> reader,
			ProgressCache progress) {
		// 存放上次更新时间
		long lastUpdateCountTime = System.currentTimeMillis();
		int execCount = 0;
		// Items are read until read returns null. The cancel signal is checked before each insert,
		// so a cancel stops the run before the next row is written.
		for (Map<String, Object> item = reader.read(); item != null; item = reader.read()) {
			// 检查取消信号
			SignalManager.checkCancelSignal();
			execCount++;
			insertBaseData(baseSchemaId, dataSchemaId, item);
			// 每隔5000毫秒更新一次完成总数
			if (System.currentTimeMillis() - lastUpdateCountTime >= 5000) {
				// The stored count is written at most once per 5000 ms, about every 5 seconds
				// during a long run, while progress is refreshed on every row.
				SynDataUtil.updateExecCount(log, execCount);
				lastUpdateCountTime = System.currentTimeMillis();
			}
			progress.refresh(reader.getTotalCount(), execCount);
		}
		// A final write after the loop stores the exact total, which the throttled updates may
		// have lagged behind.
		SynDataUtil.updateExecCount(log, execCount);
	}

	/**
	 * 根据基础资料方案id和oid查询到对应的基础资料信息
	 *
	 * @param baseSchemaId 基础资料方案id
	 * @param oid oid
	 * @return 基础资料信息
	 */
	private DynamicObject getBaseData(long baseSchemaId, String oid) {
		// Finds the base data row with the given oid under this base schema, loading id, number,
		// name, the three custom fields and enable.
		QFilter qFilter = new QFilter("baseschema", "=", baseSchemaId);
		qFilter.and("oid", "=", oid);
		return BusinessDataServiceHelper.loadSingle("isc_basic_data",
				new StringBuilder().append(FIELD_ID)
						.append(",number,name,cus_field1,cus_field2,cus_field3,").append(ENABLE_STR)
						.toString(),
				new QFilter[] { qFilter });
	}

	/**
	 * 判断任务是否超时（处理中且超过30分钟未更新）
	 *
	 * @param log DynamicObject 存放数据同步信息的表
	 * @return boolean true:超时；false:未超时
	 */
	private boolean isJobOvertime(DynamicObject log) {
		Date modifyTime = log.getDate("modify_time");
		// Only a status 1 log can be overtime: its modify_time must be more than 1,800,000 ms,
		// that is 30 minutes, in the past.
		return log.getInt(FIELD_STATUS) == 1
				&& System.currentTimeMillis() - modifyTime.getTime() > 1800000L;
	}
}
