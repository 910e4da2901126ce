/*
 * Keeps one timestamp-log row per copied source record in isc_data_ts_log, so a later copy can
 * tell whether and when that record was synced. Both queryTsLog and saveTsLog derive the row id
 * the same way: the source primary key value (cut to 100 characters), the source connection id and
 * the upper-cased table name are hashed by generateTsLogId, so a lookup finds the row an earlier
 * save wrote. saveTsLog inserts a full row the first time a record is seen and afterwards only
 * refreshes its timestamp, task and time.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 *
 * 数据复制时间戳日志表的操作类
 */
public class DataCopyTsLog {
    private static Log logger = LogFactory.getLog(DataCopyTsLog.class);
    public static final String ENTITY_NAME = "isc_data_ts_log";

    public static final String SYSTEM = "system";
    public static final String REPOSITORY = "repository";

    public static final String OID = "oid";
    public static final String JUDGEFIELDS = "judgefields";
    public static final String TIMESTAMP = "timestamp";
    public static final String TASK = "task";
    public static final String TASK_ID = "task_id";
    public static final String TIME = "time";
    public static final String ID = "id";


    /**
     * Column list read by queryTsLog, built as
     * "id,system,system_id,repository,oid,judgefields,timestamp,task,task_id,time".
     */
    private static final String SELECT_FIELDS = new StringBuilder()
            .append(ID).append(',')
            .append(SYSTEM).append(',')
            .append("system_id").append(',')
            .append(REPOSITORY).append(',')
            .append(OID).append(',')
            .append(JUDGEFIELDS).append(',')
            .append(TIMESTAMP).append(',')
            .append(TASK).append(',')
            .append(TASK_ID).append(',')
            .append(TIME)
            .toString();

    /**
     * Upper bound on the stored oid and judgefields text; splitIfExceedLength cuts longer values
     * to their first 100 characters.
     */
    private static final int MAX_LENGTH = 100;

    /**
     * 根据链接id（system）, 表名（repository）, 源单oid生成long型日志ID
     *
     * @param linkId    链接ID（system）
     * @param tableName 表名（repository）
     * @param oid       源单ID
     * @return long型ID（用mur64哈希算法）
     */
    public static long generateTsLogId(long linkId, String tableName, String oid) {
        // The three parts are joined with no separator, e.g. linkId 12, table "BD_MATERIAL" and
        // oid "1001" give the key "12BD_MATERIAL1001"; the 64-bit hash of its UTF-8 bytes is then
        // passed through Math.abs.
        String key = linkId + tableName + oid;
        return Math.abs(Hash.mur64(key.getBytes(StandardCharsets.UTF_8)));
    }


    /**
     * 根据源单数据查找 日志表数据
     *
     * @param param 复制参数
     * @param src   源单数据
     * @return dymanicobject 对应的 isc_data_ts_log 数据
     */
    public static DynamicObject queryTsLog(DataCopyProvider param, Map<String, Object> src) {
        // 获取源单oid
        String oid = getOid(param, src);

        //获取当前连接id（systemId）
        long linkId = D.l(param.getSourceConnection().getConfig().getPkValue());

        // 获取源单表名（repository）
        String sourceTableName = getTableName(param, oid);

        // 生成 long id
        long tsLogId = generateTsLogId(linkId, sourceTableName, oid);
        // Looks up by primary key alone, so system, repository and oid are not compared again
        // here.
        return QueryServiceHelper.queryOne(ENTITY_NAME, SELECT_FIELDS, new QFilter[]{new QFilter("id", "=", tsLogId)});
    }

    /**
     * 保存时间戳日志
     *
     * @param param 复制参数
     * @param src   源单数据
     */
    public static void saveTsLog(DataCopyParam param, Map<String, Object> src) {
        // Only sources with a configured timestamp field are logged; otherwise nothing is read or
        // written.
        if (!param.hasConfigSourceTsField()) {
            return;
        }
        // Any failure, including getOid's exceptions for a missing key column or a null key value,
        // is caught and logged as a warning below and does not reach the caller.
        try {
            // 获取源单oid
            String oid = getOid(param, src);

            //获取当前连接id（systemId）
            long linkId = D.l(param.getSourceConnection().getConfig().getPkValue());

            //根据源单数据 源单表名 + oid 生成log表主键id
            String sourceTableName = getTableName(param, oid);
            // Same derivation as queryTsLog, so both address the same row.
            long tsLogId = generateTsLogId(linkId, sourceTableName, oid);

            //判断源单是否同步过
            boolean exists = QueryServiceHelper.exists(ENTITY_NAME, tsLogId);

            // The first sight of a record writes every column; later runs only update timestamp,
            // task and time, leaving system, oid, repository and judgefields as first written.
            if (!exists) {
                // 未同步过，新增
                insertLog(param, src, oid, linkId, sourceTableName, tsLogId);
            } else {
                // 已存在，更新
                updateLog(param, src, tsLogId);
            }
        } catch (Throwable e) {
            logger.warn("源单数据: " + src +",保存时间戳日志出错: ", e);
        }
    }

    /**
     * 更新时间戳日志
     */
    private static void updateLog(DataCopyParam param, Map<String, Object> src, long tsLogId) {
        // Loads the existing row by id; saveTsLog calls this only after exists() returned true.
        DynamicObject tsLog = BusinessDataServiceHelper.loadSingle(tsLogId, ENTITY_NAME);

        // The source timestamp value is stored as text through D.s, the same way as on insert.
        String timestamp = D.s(src.get(param.getSourceTsField()));
        tsLog.set(TIMESTAMP, timestamp);
        tsLog.set(TASK, param.getExecutionId());
        // time records when this log row was written, not the source timestamp.
        tsLog.set(TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{tsLog});
    }

    /**
     * 新增时间戳日志
     */
    private static DynamicObject insertLog(DataCopyParam param, Map<String, Object> src, String oid, long linkId, String sourceTableName, long tsLogId) {
        DynamicObject tsLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // The id is set explicitly from the hash rather than generated, so it matches what
        // queryTsLog looks up.
        tsLog.set(ID, tsLogId);
        tsLog.set(SYSTEM, linkId);
        tsLog.set(OID, oid);
        tsLog.set(REPOSITORY, sourceTableName);
        // 判重字段值
        String judgeFieldsString = getJudgeFieldsString(param, src);
        // Judge-field values joined with '|' are cut to 100 characters before storing.
        tsLog.set(JUDGEFIELDS, splitIfExceedLength(judgeFieldsString));



        String timestamp = D.s(src.get(param.getSourceTsField()));
        tsLog.set(TIMESTAMP, timestamp);
        tsLog.set(TASK, param.getExecutionId());
        tsLog.set(TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{tsLog});
        return tsLog;
    }

    /**
     * 获取查重字段（JudgeFields）字符串
     */
    private static String getJudgeFieldsString(DataCopyParam param, Map<String, Object> src) {
        // 判重字段值
        StringBuilder sb = new StringBuilder();
        // Values are joined in list order with '|', and a missing or null value appends "null";
        // e.g. fields [code, name] with code "A01" and no name give "A01|null", while an empty
        // list gives "".
        List<String> judgeFields = param.getSourceJudgeFields();
        for (int i = 0; i < judgeFields.size(); i++) {
            if (i > 0) sb.append('|');
            sb.append(src.get(judgeFields.get(i)));
        }
        return sb.toString();
    }

    /**
     * 获取表名（repository）
     */
    private static String getTableName(DataCopyProvider param, String oid) {
        String sourceTableName = param.getSourceTableName();
        // Without a configured source table name the oid is used as the table name, so the hash
        // key becomes linkId, the upper-cased oid, then the oid.
        if (sourceTableName == null) {
            sourceTableName = oid;
        }
        // Upper-casing makes table names that differ only in case produce the same log id.
        return sourceTableName.toUpperCase();
    }

    /**
     * 获取源单主键
     */
    private static String getOid(DataCopyProvider param, Map<String, Object> src) {
        // Only a single-column primary key is supported; null means none is configured and the
        // record cannot be logged.
        String srcPK = param.getSourcePrimaryKey();
        if (srcPK == null) {
            throw new IscBizException("时间戳日志同步只支持配置单主键的源单");
        }
        String srcOid = D.s(src.get(srcPK));
        // The record's key value must not be null after D.s conversion.
        if (srcOid == null) {
            throw new IscBizException("源单主键存在空值，不支持时间戳日志同步");
        }
        // Long key values are truncated to 100 characters before hashing and storing, so keys
        // sharing their first 100 characters map to the same log row.
        return splitIfExceedLength(srcOid);
    }

    /**
     * 字段超出长度后截取规定长度
     */
    private static String splitIfExceedLength(String text) {
        // null stays null; text of at most 100 characters is returned unchanged; longer text keeps
        // characters 0 to 99, e.g. a 150-character string loses its last 50.
        if (text != null) {
            if (text.length() <= MAX_LENGTH) {
                return text;
            }
            return text.substring(0, MAX_LENGTH);
        }
        return null;
    }
}
