/*
 * Builds an in-memory registry of check items and risk items once, when the class loads, from a
 * JSON resource on the classpath. It then serves lookups by number, entity and group from that
 * registry. The static maps are filled only in the static initializer and are only read
 * afterwards. The other helpers read check results and check records from the ISCB database and
 * build view parameters for risk handlers. Lookups that find nothing throw IscBizException, except
 * getQueryEntitySql, which returns null.
 */
package kd.isc.iscb.platform.core.rc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class Util {
    private static Log logger = LogFactory.getLog(Util.class);
    //检测项map key:number value:checkItem
    private static final Map<String, CheckItem> checkItemToMap = new HashMap<String, CheckItem>(100);
    //风险项map key:number value:riskItem
    private static final Map<String, RiskItem> riskItemToMap = new HashMap<String, RiskItem>(100);
    //实体与检测项映射 key：number;value-checkItem list
    private static final Map<String, List<CheckItem>> entityToCheckItemMap = new HashMap<String, List<CheckItem>>(100);
    //检测组和实体映射 key ： 检测组
    private static final Map<String, List<EntityEnum>> groupToEntityMap = new HashMap<String, List<EntityEnum>>(100);

    /**
     * Values are FROM-clause fragments: a table name for each entity, plus one entry that carries
     * its own where clause and is keyed by a form name rather than an entity.
     */
    private static final Map<String, String> queryEntitySqlMap = new HashMap<String, String>(100);

    static {
        // If reading or parsing the resource throws IOException, the failure is only logged. The
        // maps keep whatever was added before it, so later lookups throw as unregistered.
        try (InputStream in = Util.class.getResourceAsStream("/iscb/checkitems.json")) {
            String jsonStr = NetUtil.readText(in);
            List<CheckItem> checkItems = JSON.parseObject(jsonStr, new TypeReference<List<CheckItem>>() {
            });
            for (CheckItem checkItem : checkItems) {
                List<RiskItem> riskItems = checkItem.getRiskItemList();
                // Each risk item gets a back-reference to its owning check item. When a risk or
                // check number appears twice, the later item replaces the earlier one.
                for (RiskItem riskItem : riskItems) {
                    riskItem.setCheckItem(checkItem);
                    riskItemToMap.put(riskItem.getNumber(), riskItem);
                }
                checkItemToMap.put(checkItem.getNumber(), checkItem);
            }
            // Every EntityEnum constant gets an entry, even if its list is empty, so getCheckItems
            // returns an empty list for an entity with no items instead of throwing.
            for (EntityEnum entityEnum : EntityEnum.values()) {
                List<CheckItem> list = new ArrayList<>();
                for (CheckItem checkItem : checkItems) {
                    if (entityEnum.name().equals(checkItem.getEntityName().name())) {
                        list.add(checkItem);
                    }
                }
                entityToCheckItemMap.put(entityEnum.name(), list);
                queryEntitySqlMap.put(entityEnum.name(), entityEnum.getTableName());
            }
            // Each group lists the distinct entities of its check items in first-seen order; for
            // example, items on entities X, Y, X in one group give [X, Y].
            for (GroupEnum value : GroupEnum.values()) {
                List<EntityEnum> list = new ArrayList<>();
                for (CheckItem checkItem : checkItems) {
                    GroupEnum temp = checkItem.getGroupName();
                    if (value.name().equals(temp.name()) && !list.contains(checkItem.getEntityName())) {
                        list.add(checkItem.getEntityName());
                    }
                }
                groupToEntityMap.put(value.name(), list);
            }
            queryEntitySqlMap.put("isc_data_copy_trigger", "t_isc_data_copy_trigger where fenable='1'");
        } catch (IOException e) {
            logger.warn("从配置文件获取检测项信息失败：", e);
        }
    }

    /**
     * Milliseconds in one day: 1000*60*60*24 = 86,400,000.
     */
    public static final long ONEDAY = 1000 * 60 * 60 * 24L;


    /**
     * Counts the result rows whose risk number equals the argument and returns the count in the
     * column num; the number is bound as a VARCHAR parameter rather than concatenated into the
     * SQL.
     */
    private static DataRow getRiskCount(Connection cn, String number) {
        String sql = "SELECT count(fid) as num FROM T_ISC_RES_CHECK_RESULT where  frisk_number=?";
        return DbUtil.executeRow(cn, sql, Collections.singletonList(number), Collections.singletonList(Types.VARCHAR));
    }

    /**
     * Opens its own ISCB connection and closes it in finally whether the query succeeds or not;
     * any failure is wrapped in IscBizException.
     */
    public static int getRiskCount(String number) {
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", true);
            DataRow riskCount = getRiskCount(cn, number);
            return D.i(riskCount.get("num"));
        } catch (Exception e) {
            throw new IscBizException("读取检测结果失败：", e);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * 通过检测项编码获取检测项
     */
    public static CheckItem getCheckItem(String number) {
        CheckItem item = checkItemToMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException("检查项（" + number + "）未注册。");
    }

    /**
     * Unlike the other lookups, this returns null for an unknown key instead of throwing.
     */
    public static String getQueryEntitySql(String number) {
        return queryEntitySqlMap.get(number);
    }
    /**
     * 通过group获取entity
     */
    public static List<EntityEnum> getEntityEnums(String number) {
        List<EntityEnum> item = groupToEntityMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException("group（" + number + "）未注册。");
    }


    /**
     * 通过entity获取检测项
     */
    public static List<CheckItem> getCheckItems(String number) {
        List<CheckItem> item = entityToCheckItemMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException("entity（" + number + "）未注册。");
    }

    /**
     * 通过风险项编码获取风险项
     */
    public static RiskItem getRiskItem(String number) {
        RiskItem item = riskItemToMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException("风险项（" + number + "）未注册。");
    }

    /**
     * 获取检查记录
     */
    public static List<DataRow> getCheckRecord() {
        Connection cn = null;
        // No filter is applied, so callers get every key/value row in the record table.
        String sql = "SELECT fkey,fvalue FROM T_ISC_RES_CHECK_RECORD";
        try {
            cn = TX.getConnection("ISCB", true);
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } catch (Exception e) {
            throw new IscBizException(e);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    /**
     * 通过key获取检测记录的值
     */
    public static String getRecordValue(String key) {
        // Reloads the whole record table on each call and scans it. The first row whose fkey
        // equals key wins, and null comes back when none matches. key must be non-null, because
        // equals is called on it.
        List<DataRow> dataRows = getCheckRecord();
        for (DataRow dataRow : dataRows) {
            if (key.equals(dataRow.get("fkey"))) {
                return D.s(dataRow.get("fvalue"));
            }
        }
        return null;
    }

    /**
     * 通过编码获取检测接口
     */
    public static RiskHandler getRiskHandler(String number) {
        return RiskHandlers.getHandler(number);
    }

    /**
     * Two-step lookup: loads the record by id and entity name and takes its database_type. It then
     * loads the connection type whose number matches and returns that type's config_form as the
     * form to open.
     */
    public static String getLinkType(String id, String entityName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,entityName);
        QFilter qFilter=new QFilter("number","=", D.s(dynamicObject.get("database_type")));
        DynamicObject connectionType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "config_form",new QFilter[]{qFilter});
        return D.s(connectionType.get("config_form"));

    }

    public static Map<String, Object> getViewDetailParams(String showType, String entity) {
        Map<String, Object> params = new HashMap<>();
        params.put("showtype", showType);
        params.put("entity", entity);
        return params;
    }

    /**
     * Same as the two-argument form, except entity is replaced by the form resolved through the
     * record's connection type in getLinkType.
     */
    public static Map<String, Object> getViewDetailParams(String showType, String entity, String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("showtype", showType);
        params.put("entity", getLinkType(id,entity));
        return params;
    }
}
