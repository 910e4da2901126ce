/*
 * Imports value-mapping rows from Excel attachments into t_isc_mapping_data as a background job
 * bound to one value conversion rule. run parses the JSON params, loads the rule number and the
 * attachment list, then reads each file's first sheet row by row. Each row is validated and
 * buffered by source ID. The buffer is flushed in batches of 500: one query per batch sorts the
 * rows into updates of existing rows and inserts of new ones, and then the batch is committed.
 * Shared counters feed the live progress text, the failure message and the final summary, and the
 * last two are also written to the remark of the import template record.
 */
package kd.isc.iscb.platform.core.vc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.t.excel.SheetDataReadHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class MappingResultImportJob implements Job{

	public static final JobFactory FACTORY = new MappingResultImportJobFactory();
	public static final String EMPTY_STR = "";
	// 标志发生变化或新增的数据变量
	private AtomicInteger add = new AtomicInteger(0);// 新增的数量
	private AtomicInteger update = new AtomicInteger(0);// 更新数量
	private AtomicInteger ignore = new AtomicInteger(0);// 忽略的数量
	private AtomicInteger sum = new AtomicInteger(0);// 总数量
	private AtomicInteger errorNum = new AtomicInteger(0);// 错误数量
	/**
	 * Reset to 0 for each file and compared with sheetTotalSum for progress, so progress restarts
	 * per file while sum keeps growing.
	 */
	private AtomicInteger index = new AtomicInteger(0);// 遍历单个excle的索引值
	private AtomicInteger excelIndex = new AtomicInteger(0);// 遍历excle总表单个数的值
	private int excelNum;// excle总数
	private long ruleID;// 值转换规则id
	private String ruleNumber;// 值转换规则编码

	private AtomicInteger sheetTotalSum = new AtomicInteger(0);// 单个excle中的总上数据

	private String params;
	private String title;
	// excel列名
	private static final String RULE_NUMBER = "值转换规则编码";// 所在的excel列
	private static final String SRC_ID = "源单ID";
	private static final String TAR_ID = "目标单ID";
	private static final String TAR_NUMBER = "目标单编码";
	private static final String SRC_NUMBER = "源单编码";
	private static final String SRC_NAME = "源单名称";
	private static final String TAR_NAME = "目标单名称";
	private static final String SIGN = "标志";
	/**
	 * Id of the isc_excel_tmp record; it is used both to list the attachments and to write the
	 * remark text back.
	 */
	private Object excel_tmp_id;


	public MappingResultImportJob(String params, String title) {
		this.params = params;
		this.title = title;
	}

	public String getParam() {

		return params;

	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return FACTORY;
	}

	public final long getOwnerId() {
		// The id is the 64-bit murmur hash of the UTF-8 parameter bytes, so jobs built from
		// identical parameter strings share an owner id.
		return Hash.mur64(params.getBytes(D.UTF_8));
	}

	public String refreshProgress() {

		return getDescription();
	}

	@Override
	public Progress getRealtimeProgress() {
		// The total is the last row index of the current file's first sheet, set in getReader, and
		// the done count is the number of rows read from that file.
		return new Progress(sheetTotalSum.get(), index.get(), getDescription());
	}

	private String getDescription() {
		StringBuilder description = new StringBuilder();
		// Example: on the second of three files, with 40 of 120 rows read and 540 rows read
		// overall, the text reads 第 2/3 个文件，进度为40/120。总共已处理540条数据.
		description.append("正在处理第 ").append(excelIndex.get()).append('/').append(excelNum).append(" 个文件，")
				.append("进度为").append(index.get()).append('/').append(sheetTotalSum.get()).append("。总共已处理").append(sum.get())
				.append("条数据");
		return description.toString();
	}

	public void run() {
		Map<String, String> param = (Map<String, String>) Json.toObject(params);
		List<Map<String, Object>> urlList = prepareUrls(param);
		Map<String, List<String>> judgeFields = getJudgeFields();
		excelNum = urlList.size();
		// One connection serves every query and batch statement of all files; each batch commits
		// on it, and it is closed in finally.
		Connection cn = TX.getConnection("ISCB", false);

		try {
			for (Map<String, Object> map : urlList) {
				String fileUrl = D.s(map.get("srcUrl"));
				// Attachments without a srcUrl are skipped and do not advance excelIndex, so the
				// shown file number can stay below excelNum.
				if (!StringUtil.isEmpty(fileUrl)) {// 判断是否存在url转换值,存在就去处理文件数据
					index.set(0);// 重置单个excle的索引值
					excelIndex.incrementAndGet();
					handleEachExcelFile(judgeFields, fileUrl, cn);// 处理excle数据
				}
			}
		} catch (Exception e) {
			// Before rethrowing, the counts reached so far and the cascaded cause are saved to the
			// template remark. Batches that were already committed stay stored.
			String message = getNumStr() + "\n失败原因：" + StringUtil.getCascadeMessage(e);
			rewriteRemark(message);
			throw new IscBizException(message, e);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 读取值转换规则并获取导入文件附件列表
	 */
	private List<Map<String, Object>> prepareUrls(Map<String, String> param) {
		// 获取导入的文件附件
		excel_tmp_id = param.get("excel_tmp_id");
		if (param.get("ID") != null) {
			ruleID = D.l(param.get("ID"));
			DynamicObject object = BusinessDataServiceHelper.loadSingle(ruleID, "isc_value_conver_rule", "id,number");
			ruleNumber = D.s(object.get("number"));
		}

		return AttachmentUtil.getAttachmentList("isc_excel_tmp", excel_tmp_id);
	}

	/**
	 * 收集需要读取的excle字段
	 */
	private Map<String, List<String>> getJudgeFields() {
		Map<String, List<String>> judgeFields = new HashMap<>();
		judgeFields.put("", new ArrayList<>());// 一个判断字段,避免遍历到错误的文件或sheet
		judgeFields.get("").add(RULE_NUMBER);
		return judgeFields;
	}

	/**
	 * 处理单个excel文件
	 */
	private void handleEachExcelFile(Map<String, List<String>> judgeFields, String fileUrl, Connection cn) {
		// SNID:sourceNumberID 导入源单ID不能为空
		List<Object> emptySourceID = new ArrayList<>(10);
		// 存储单表500条数据
		Map<String, Map<String, Object>> dataList = new HashMap<>(500);
		SheetDataReadHelper reader = getReader(judgeFields, fileUrl);
		Map<String, Object> data = reader.read();
		// Every row read is counted before it is validated. The cancel check runs between rows, so
		// a cancel stops the job at a row boundary.
		while (data != null) {
			sum.incrementAndGet();
			index.incrementAndGet();
			SignalManager.checkCancelSignal();
			doMapping(data, emptySourceID, dataList, cn);
			data = reader.read();
		}
		if (!dataList.isEmpty()) {
			doMapping(dataList, cn);//不满500条的也要执行数据入库
		}
		// 源单id不能有空值
		if (!emptySourceID.isEmpty()) {
			throw new IscBizException("源单id不能为空，请检查,序号为" + Arrays.toString(emptySourceID.toArray()));
		}
	}

	/**
	 * 获取文件读取对象
	 */
	private SheetDataReadHelper getReader(Map<String, List<String>> judgeFields, String fileUrl) {
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
				Workbook workbook = ExcelType.XLSX.initReaderWorkBook(in);) {
			// 获取sheet页，默认是第一个
			Sheet sheet = workbook.getSheetAt(0);
			// getLastRowNum is the zero-based index of the last row; here it only serves as the
			// progress total.
			sheetTotalSum.set(sheet.getLastRowNum());
			// Only the first sheet is read, and it is always treated as XLSX.
			return new SheetDataReadHelper(sheet, judgeFields, ExcelType.XLSX);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	/**
	 * 相对每条excle数据的操作
	 */
	private void doMapping(Map<String, Object> excelData, List<Object> emptySourceID,
			Map<String, Map<String, Object>> dataList, Connection cn) {
		String sourceID = D.s(excelData.get(SRC_ID));
		// The empty-ID check runs first, so such rows never reach the rule check or the buffer.
		if (sourceIDIsEmpty(excelData, emptySourceID, sourceID)) {// 检查原单id是否存在
			return;
		} else if (!ruleNumber.equals(D.s(excelData.get(RULE_NUMBER)))) {// 判断当前模板的值转换规则编码是否一致
			errorNum.incrementAndGet();
			throw new IscBizException(
					"此界面不支持导入编码为【" + D.s(excelData.get(RULE_NUMBER)) + "】的值转换数据，请到对应值转换规则对应的值转换数据列表上再进行导入");
		}

		// 将数据放入缓存器中
		dataList.put(sourceID, excelData);

		// 每缓存500条数据，便进行数据库操作，存储到数据库
		if (dataList.size() >= 500) {
			doMapping(dataList, cn);
			dataList.clear();// 清空容器
		}

	}

	/**
	 * 原单id为空时进行的操作，max = 100
	 */
	private boolean sourceIDIsEmpty(Map<String, Object> excelData, List<Object> emptySourceID, String sourceID) {
		if (sourceID == null) {// 原单id存在为空的情况
			// 记录序号,页面提取错误信息
			emptySourceID.add(D.i(excelData.get("序号")));
			errorNum.incrementAndGet();
			// With max 100, the 101st empty source ID throws immediately, listing all 101 sequence
			// numbers collected so far.
			if (emptySourceID.size() > 100) {// 超过100条错误数据直接抛出,前端弹窗就不好看了
				throw new IscBizException("源单id不能为空，错误数据超过100条，请检查数据,序号为" + Arrays.toString(emptySourceID.toArray()));
			}
			return true;
		}
		return false;
	}

	/**
	 * 对一组excel数据进行存储
	 */
	private void doMapping(Map<String, Map<String, Object>> dataList, Connection cn) {
		List<Map<String, Object>> updateList = new ArrayList<>(100);
		List<Map<String, Object>> insertList = new ArrayList<>(100);
		// 查找表中是否已经存储该数据
		List<String> existedSrcIdList = queryExistedSrcIdList(cn, dataList);
		// 分配当前项数据是插入还是修改
		classifyData(dataList, updateList, insertList, existedSrcIdList);

		// commit runs in finally even when saving throws, so every batch is committed on its own
		// and is not rolled back by a later failure.
		try {
			// 修改或插入数据
			saveData(cn, updateList, insertList);
		} finally {
			commit(cn);
		}
	}

	/**
	 * 修改或插入数据
	 */
	private void saveData(Connection cn, List<Map<String, Object>> updateList, List<Map<String, Object>> insertList) {
		// Inserts run before updates. The two lists never overlap, because classifyData puts each
		// source ID in exactly one of them.
		if (!insertList.isEmpty()) {
			insertData(cn, insertList);
		}

		if (!updateList.isEmpty()) {
			updateData(cn, updateList);
		}
	}

	/**
	 * 查找表中是否已经存储该数据
	 */
	private List<String> queryExistedSrcIdList(Connection cn, Map<String, Map<String, Object>> dataList) {
		int size = dataList.size();// dataList最多为500条，具体长度取决于excle文件的表格数

		StringBuilder querySql = new StringBuilder();
		List<Object> values = new ArrayList<>(size + 1);
		List<Integer> types = new ArrayList<>(size + 1);

		// 只查当前值转换规则下的数据，与更新语句的条件保持一致
		querySql.append("select fsource_id from t_isc_mapping_data " + "where fmapping_rule = ? and fsource_id in (");
		values.add(ruleID);
		types.add(Types.BIGINT);
		// Example: for 3 buffered rows the SQL ends in "fsource_id in (?,?,?)". The values are
		// [ruleID, id1, id2, id3] and the types are [BIGINT, VARCHAR, VARCHAR, VARCHAR]. The size
		// is never 0 here, because callers flush only non-empty buffers.
		for (int i = 0; i < size; i++) {
			querySql.append('?');
			if (i < size - 1) {
				querySql.append(',');
			}
			types.add(java.sql.Types.VARCHAR);// SQL类型码
		}
		querySql.append(')');

		for (Map.Entry<String, Map<String, Object>> entry : dataList.entrySet()) {
			values.add(entry.getKey());
		}

		List<DataRow> dataRows = DbUtil.executeList(cn, querySql.toString(), values, types);
		List<String> existedSrcIdList = new ArrayList<>(dataRows.size());
		for (DataRow dataRow : dataRows) {
			existedSrcIdList.add(D.s(dataRow.get("fsource_id")));
		}
		return existedSrcIdList;
	}

	/**
	 * 分配当前项数据是插入还是修改
	 */
	private void classifyData(Map<String, Map<String, Object>> dataList, List<Map<String, Object>> updateList,
			List<Map<String, Object>> insertList, List<String> existedSrcIdList) {
		for (Map.Entry<String, Map<String, Object>> entry : dataList.entrySet()) {
			// A source ID already stored under this rule becomes an update; any other ID becomes
			// an insert.
			if (existedSrcIdList.contains(entry.getKey())) {
				updateList.add(entry.getValue());
			} else {
				insertList.add(entry.getValue());
			}
		}
	}

	private void commit(Connection cn) {
		try {
			// Commit happens only when auto-commit is off; a null connection is a no-op.
			if (cn != null && !cn.getAutoCommit())
				cn.commit();
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}

	private void insertData(Connection cn, List<Map<String, Object>> dataList) {
		String sql = "INSERT INTO  t_isc_mapping_data (fid, fmapping_rule, fsource_id, ftarget_id, fsource_number, ftarget_number, fsource_name, ftarget_name, fenable, ftarget_data,fcreatetime,fmodifytime) VALUES"
				+ "(?,    ?, ?, ?,   ?, ?, ?,    ?,?,?,?,?)";
		// One timestamp is shared as both create time and modify time by every row in this batch.
		Timestamp d = D.t(System.currentTimeMillis());
		List<List<Object>> params = new ArrayList<>(dataList.size());
		for (Map<String, Object> map : dataList) {
			// Rows without a target ID are skipped and counted as ignored, not as errors, and they
			// are left out of the batch.
			if (D.s(map.get(TAR_ID)) == null) {
				ignore.incrementAndGet();
				continue;
			}
			// Parameter order matches both the column list and the types list. Each row gets a new
			// fid from IDService, and ftarget_data is always 0.
			List<Object> param = Arrays.<Object>asList(IDService.get().genLongId(), ruleID,map.get(SRC_ID),D.s(map.get(TAR_ID)),
					getStr(map.get(SRC_NUMBER)), getStr(map.get(TAR_NUMBER)), getStr(map.get(SRC_NAME)),
					getStr(map.get(TAR_NAME)), getEnable(D.s(map.get(SIGN))),0,
					d,d);
			params.add(param);
			this.add.incrementAndGet();
		}
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.BIGINT,Types.TIMESTAMP,Types.TIMESTAMP);
		DbUtil.executeBatch(cn, sql, params, types);
	}

	/**
	 * Null values become empty strings, so the text columns are written as "" rather than null.
	 */
	private String getStr(Object str) {
		String s = D.s(str);
		if (s == null)
			return "";
		else
			return s;

	}

	private void updateData(Connection cn, List<Map<String, Object>> dataList) {
		String sql = "UPDATE   t_isc_mapping_data SET ftarget_id=?,fsource_number=?, ftarget_number=?,fsource_name=?,ftarget_name=?,fenable=?,ftarget_data=?,fmodifytime=? where fmapping_rule=? and fsource_id=?";
		List<List<Object>> params = new ArrayList<>(dataList.size());
		for (Map<String, Object> map : dataList) {
			if (D.s(map.get(TAR_ID)) == null) {
				ignore.incrementAndGet();
				continue;
			}
			// The first eight values fill the SET clause; the last two, rule id and source id,
			// fill the WHERE clause. The modify time is taken per row.
			List<Object> param = Arrays.<Object>asList(D.s(map.get(TAR_ID)),
					getStr(map.get(SRC_NUMBER)), getStr(map.get(TAR_NUMBER)), getStr(map.get(SRC_NAME)),
					getStr(map.get(TAR_NAME)), getEnable(D.s(map.get(SIGN))),0,D.t(System.currentTimeMillis()), ruleID,map.get(SRC_ID));
			params.add(param);
			update.incrementAndGet();
		}
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR,Types.VARCHAR,Types.BIGINT,Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR);
		DbUtil.executeBatch(cn, sql, params, types);
	}

	/**
	 * "有效" maps to "1" and "疑似失效" maps to "0". Anything else, including null, maps to an empty
	 * string.
	 */
	private String getEnable(String s) {
		if ("有效".equals(s))
			return "1";
		else if ("疑似失效".equals(s))
			return "0";
		else
			return EMPTY_STR;
	}

	private StringBuilder getNumStr() {
		StringBuilder str = new StringBuilder();
		str.append("读取到的数据总数:").append(sum.get()).append("，新增").append(add.get()).append("，更新").append(update.get())
				.append("，失败").append(errorNum.get()).append("，忽略").append(ignore.get()).append('。');

		if (ignore.get() != 0) {
			str.append("\n(忽略原因：文件中的目标单id为空)");
		}
		return str;
	}

	/**
	 * 执行完成后显示摘要
	 */
	@Override
	public String getJobSummary() {
		// Example: three rows share one source ID within a batch, so sum is 3 but only one row is
		// stored, giving s = 1. The duplicate warning is then appended.
		int s = add.get() + update.get() + ignore.get() + errorNum.get();
		StringBuilder str = new StringBuilder();
		str.append("数据导入已完成").append('\n');
		str.append(getNumStr());
		if (s != sum.get())
			str.append("\n注意：文件中存在重复的源单id，请检查");
		// The summary is also stored on the template record, as the failure message is in run.
		rewriteRemark(str.toString());
		return str.toString();
	}

	private void rewriteRemark(String str) {
		// Only the remark field is loaded, and then the record is saved with the new text.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(excel_tmp_id, "isc_excel_tmp", "remark");
		object.set("remark", str);
		SaveServiceHelper.save(new DynamicObject[] { object });
	}
}
