/*
 * Reads bills from a remote web API and turns each one into a map keyed by the integration
 * object's property names. get first collects every matching primary key: it builds a filter
 * string and an order string from the task's condition lists, then pages through the bill query
 * endpoint 2000 rows at a time, and hands the keys to K3ObjectReader. For a single bill,
 * getBillInfo calls the View endpoint, and getSrcData walks the integration object's property
 * rows, reading each required value from the bill under the remote field name held in prop_remark.
 * format picks a conversion from the property's data_type and recurses through getSrcData for
 * entry rows and reference data, loading their property rows with getEntryMeta.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 查询单据信息
 *
 */
public class QueryCloudData {

    /**
     * Key of the text inside each multi-language element; the language code sits beside it under
     * "Key".
     */
    private static final String KEY_VALUE = "Value";

    /**
     * The View response nests the bill two levels deep, as {Result: {Result: bill}}, and
     * getSrcData unwraps both levels.
     */
    private static final String KEY_RESULT = "Result";

    public static final String INTEGRATION_METADATA_MANAGE = "isc_metadata_schema";

    /**
     * Wraps string literals in filter strings and list values; any quote inside a value is doubled
     * instead.
     */
    public static final char SINGLE_QUOTE = '\'';

    /**
     * 返回要查询的单据结果
     *
     * @param ctx      上下文
     * @param entity   底层标识
     * @param requires 需要返回的字段
     * @param filter   过滤条件
     * @param orderBy  排序条件
     * @return result 返回结果
     */
    public static ObjectReader<Map<String, Object>> get(K3CloudProxyContext ctx, String entity,
                                                        Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        // 绑定获取单据编码的方法
        List<Object> ids = getBillCode(ctx, filter, orderBy, entity);
        // 返回读取器
        return new K3ObjectReader(ctx, requires, ids, entity);
    }

    /**
     * 获取元数据信息
     */
    public static DynamicObjectCollection getEntityMeta(K3CloudProxyContext ctx, String entityName) {
        // A null or empty name returns an empty collection before any data source lookup, so
        // callers can iterate the result without checking it.
        if (null == entityName || entityName.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObject dataSource = getDataSource(ctx);
        long dataSourceId = dataSource.getLong("id");
        // The lookup uses the full entity name with type "ENTITY" and is scoped to this data
        // source's id. A null result means no integration object is synced for this pair, and the
        // thrown message lists the recovery steps.
        DynamicObject dynamicObject = MetaDataSchema.get(dataSourceId, entityName, "ENTITY");
        if (dynamicObject == null) {
            String dataSourceName = dataSource.getString("name");
            throw new IscBizException("找不到关联数据源（" + dataSourceName + "）且全名为（" + entityName + "）的集成对象；\r\n问题排查步骤：" +
                    "\r\n1、请到【连接管理】->【数据源管理】检查数据源管理列表，保证数据源（" +
                    dataSourceName + "）关联的“连接配置”只被这一个数据源关联；" +
                    "\r\n2、请用全名（" + entityName + ")到集成对象列表中查找集成对象，打开集成对象点击按钮【修改】->【保存】;");
        }
        // Each row of prop_entryentity describes one property; getSrcData treats row 0 as the
        // primary key.
        return dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }

    /***
     * 根据连接配置获取关联的数据源
     * @param ctx 计划任务上下文
     * @return 数据源
     */
    private static DynamicObject getDataSource(K3CloudProxyContext ctx) {
        DynamicObject link = ctx.getConfig();
        // The connection configuration's id is the key that links it to a data source.
        DataSource dataSource = DataSource.getByDbLink(link.getLong("id"));
        if (dataSource == null) {
            String number = link.getString("number");
            throw new IscBizException("根据编码为（" + number + "）的连接配置没有找到关联的数据源。");
        }
        // Callers read id and name from the returned configuration object.
        return dataSource.getConfig();
    }

    /**
     * 根据编码获取集成对象的元数据信息
     */
    public static DynamicObjectCollection getEntryMeta(K3CloudProxyContext ctx, Object dataSchema) {
        // Works like getEntityMeta but looks the object up by number, which is what the
        // data_schema column of nested entries and reference fields holds.
        DynamicObject dataSource = getDataSource(ctx);
        long dataSourceId = dataSource.getLong("id");
        DynamicObject dynamicObject = MetaDataSchema.getByNumber(dataSourceId, D.s(dataSchema), "ENTITY");
        if (dynamicObject == null) {
            String dataSourceName = dataSource.getString("name");
            throw new IscBizException("找不到关联数据源（" + dataSourceName + "）且编码为（" + dataSchema + "）的集成对象；" +
                    "\r\n问题排查步骤：" +
                    "\r\n1、请到【连接管理】->【数据源管理】检查数据源管理列表，保证数据源（" + dataSourceName + "）关联的“连接配置”只被这一个数据源关联；" +
                    "\r\n2、请用编码（" + dataSchema + ")到集成对象列表中查找集成对象，存在则打开集成对象点击按钮【修改】->【保存】；" +
                    "\r\n3、如果第2步没有找到集成对象，请找到报错的【集成方案】打开【源对象】或者【目标对象】点击按钮【修改】->【同步】->【保存】；" +
                    "\r\n4、如果第3步没有找到集成对象，请到【集成元数据】->【集成对象】选择你自己创建的星空数据源点击【批量同步元数据】按钮；"
            );
        }
        // The returned rows drive getSrcData for one nested entry row or one referenced record.
        return dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }


    /**
     * 获取单据数据
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSrcData(K3CloudProxyContext ctx, Map<String, Object> billInfo, DynamicObjectCollection metaData, Map<String, Object> requires) {
        // Null input gives an empty map instead of an exception.
        if (null == billInfo || null == metaData) {
            return new HashMap<>(1);
        }
        // Only the top-level View response carries Result. Nested maps, such as entry rows or
        // reference objects, have no such key and are used as they are.
        Object result = billInfo.get(KEY_RESULT);
        if (!ObjectUtils.isEmpty(result)) {
            billInfo = (Map<String, Object>) ((Map<String, Object>) result).get(KEY_RESULT);
        }
        Map<String, Object> srcData = new LinkedHashMap<>(16);
        // Only properties whose name maps to a non-null value in requires are copied. That value
        // also chooses the shape: a Map asks for nested fields or selected languages, and anything
        // else asks for an id or a plain value.
        for (DynamicObject field : metaData) {
            String prop_name = field.getString("prop_name");
            Object requiresValue = requires.get(prop_name);
            if (null == requiresValue) {
                continue;
            }
            // prop_remark 存放星空返回数据中的字段名
            String fieldRemarks = D.s(field.getString("prop_remark"));
            if (fieldRemarks == null) {
                throw new IscBizException("星空实体对象中属性编码为：[" + prop_name + "]的字段,属性备注为空。问题排查思路：" +
                        "\n1、请确认该字段是否是自己添加的字段，则需要手动维护备注属性。" +
                        "\n2、请重新同步该集成对象，确认属性编码[" + prop_name + "]的备注属性是否有值。" +
                        "\n3、请确认是否存在多个星空数据源有相同编码的集成对象，则都需要维护该字段属性。" +
                        "\n4、请确定星空WEBAPI元数据查询接口获取的元数据信息中该字段属性的PropertyName是否有值，有值请与集成开发同事联系确认，没有值则需要星空开发同事确认。"
                );
            }
            String fieldType = field.getString("data_type");
            String fieldSchema = field.getString("data_schema");
            // A missing remote field gives null, and format returns empty values unchanged.
            Object billValue = billInfo.get(fieldRemarks);
            // Results are keyed by prop_name rather than by the remote name, and the LinkedHashMap
            // keeps the order of the property rows.
            srcData.put(D.s(prop_name), format(ctx, billValue, requiresValue, fieldType, fieldSchema));
        }
        // This expects a non-empty row list whose first row is the primary key. $id receives the
        // bill's value under that row's remark, and $pk receives the property name.
        DynamicObject dynamicObject = metaData.get(0);
        Object pkId = dynamicObject.get("prop_remark");
        srcData.put("$id", billInfo.get(pkId));
        srcData.put("$pk", dynamicObject.get("prop_name"));
        return srcData;
    }

    /**
     * Chooses a conversion from the data type. For example, type "REF" with requires {"number": 1}
     * goes through formatREF to a nested map, while requires 1 goes through getIdFromBill to the
     * object's Id.
     */
    public static Object format(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldType, Object fieldSchema) {
        // Values that ObjectUtils.isEmpty reports as empty skip every branch, so no nested
        // metadata lookup happens for blank fields.
        if (ObjectUtils.isEmpty(billValue)) {
            return billValue;
        }
        // 多语言
        if ("ml_string_k3c".equals(fieldType)) {
            return formatMultiLang(billValue, requiresValue);
        }
        // With a Map in requires, entry and sub-head fields become a list of converted rows;
        // otherwise only the first row's Id is returned.
        if ("ENTRIES".equals(fieldType) || "SubHeadEntity".equals(fieldType)) {
            return formatEntityAndSubHeadEntity(ctx, billValue, requiresValue, fieldSchema);
        }
        if ("REF".equals(fieldType)) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        }
        // Types not matched above fall through here.
        return formatOtherType(ctx, billValue, requiresValue, fieldSchema);
    }

    private static Object formatOtherType(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // A Map value is treated as a reference even when its data_type does not say REF; scalars
        // pass through unchanged.
        if (billValue instanceof Map) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        }
        return billValue;
    }

    private static Object formatEntityAndSubHeadEntity(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // Goes to the private four-argument format, which always returns a List.
        if (requiresValue instanceof Map) {
            return format(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    private static Object getREF(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // A Map in requires asks for the referenced record's fields; any other value asks only for
        // its Id.
        if (requiresValue instanceof Map) {
            return formatREF(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    /**
     * Converts one referenced object into a nested map using the property rows for fieldSchema. A
     * List or a scalar raises an exception, because only one-to-one references are supported.
     */
    @SuppressWarnings("unchecked")
    private static Object formatREF(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // 基础资料
        if (billValue instanceof Map) {
            // getEntryMeta resolves the schema by number on every call, so each nested object
            // triggers its own metadata lookup.
            return getSrcData(ctx, (Map<String, Object>) billValue, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue);
        }
        // 一对多关系暂不支持
        else if (billValue instanceof List) {
            throw new IscBizException("基础资料暂不支持一对多关系赋值");
        }
        // 非map结构
        else {
            throw new IscBizException("基础资料赋值对象非map结构，数据为：" + billValue);
        }
    }

    /***
     * 从单据中获取ID
     * @param billValue 字段内容
     * 进行处理多个id取第一个
     */
    @SuppressWarnings("unchecked")
    public static Object getIdFromBill(Object billValue) {
        // A single object yields its "Id" entry, which may be null if that key is absent.
        if (billValue instanceof Map) {
            return ((Map<?, ?>) billValue).get("Id");
        }
        // The first element decides the result. If it has a "Key" entry, the whole list is
        // multi-language text and the language map is returned. Otherwise the first element's Id
        // is returned and any later elements are ignored.
        if (billValue instanceof List) {
            List<Map<String, Object>> billList = ((List<Map<String, Object>>) billValue);
            Map<String, Object> billMap = billList.get(0);
            if (billMap.containsKey("Key")) {
                return formatMultiLang(billList);
            }
            return billMap.get("Id");
        }
        // Scalars are already ids and are returned as they are.
        return billValue;
    }

    /**
     * 将星空回传的多语言数据封装成Map
     *
     * @param billValue    单据结果值
     * @param requiresValue 字段对应形参的值 当形参值为Map时，数据需要按语言细分
     * @return {zh_CN=物料控制, en_US=Material Control, zh_TW=物料控制}
     */
    @SuppressWarnings("unchecked")
    private static Object formatMultiLang(Object billValue, Object requiresValue) {
        // billValue must be a list of Key/Value maps; any other shape fails on this cast.
        Map<String, Object> multiLangMap = formatMultiLang((List<Map<String, Object>>) billValue);
        // A Map in requires selects languages. For example, requires {"zh_CN": 1} gives
        // {zh_CN=<text>} and drops the other languages.
        if (requiresValue instanceof Map) {
            return filterMultiLang((Map<String, Object>) requiresValue, multiLangMap);
        }
        return multiLangMap;
    }

    private static Map<String, Object> filterMultiLang(Map<String, Object> requiresValue, Map<String, Object> multiLangMap) {
        Map<String, Object> filterMultiLang = new HashMap<>(4);
        for (Map.Entry<String, Object> en : requiresValue.entrySet()) {
            String key = en.getKey();
            // A requested language the bill lacks is kept, with a null value.
            filterMultiLang.put(key, multiLangMap.get(key));
        }
        return filterMultiLang;
    }

    /***
     * 将多语言数据组合成map对象返回
     * @param billValues 星空回传的多语言数据格式如 "Name": [
     *                         {
     *                             "Key": 2052,
     *                             "Value": "简体中文"
     *                         },
     *                         {
     *                             "Key": 1033,
     *                             "Value": "美国英语"
     *                         }]
     * @return {zh_CN=物料控制, en_US=Material Control, zh_TW=物料控制}
     */
    private static Map<String, Object> formatMultiLang(List<Map<String, Object>> billValues) {
        // Three codes are recognised: 2052 gives zh_CN, 1033 gives en_US and 3076 gives zh_TW.
        // Other codes are dropped, and a repeated code keeps the last value. Integer.equals
        // matches only when the parsed Key is an Integer.
        Map<String, Object> map = new HashMap<>(3);
        for (Map<String, Object> m : billValues) {
            Object key = m.get("Key");
            Object value = m.get(KEY_VALUE);
            if (key.equals(2052)) {
                map.put("zh_CN", value);
            } else if (key.equals(1033)) {
                map.put("en_US", value);
            } else if (key.equals(3076)) {
                map.put("zh_TW", value);
            }
        }
        return map;
    }


    /**
     * 组建处理后的结果数据List结构时在使用
     */
    @SuppressWarnings("unchecked")
    private static Object format(K3CloudProxyContext ctx, Object billProperty, Object requiresValue, Object fieldSchema) {
        // Always returns a List. A Map becomes a one-element list of converted rows, a List
        // converts each element with the same schema, and any other value is wrapped as it is. For
        // example, an entry with three rows gives three maps.
        List<Object> items;
        if (billProperty instanceof Map) {
            Map<String, Object> billPropertys = (Map<String, Object>) billProperty;
            items = new ArrayList<>(billPropertys.size());
            items.add(getSrcData(ctx, billPropertys, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            return items;
        }
        if (billProperty instanceof List) {
            List<Map<String, Object>> billPropertyList = (List<Map<String, Object>>) billProperty;
            items = new ArrayList<>(billPropertyList.size());
            for (Map<String, Object> billInfo : billPropertyList) {
                // Metadata is looked up again for every row.
                items.add(getSrcData(ctx, billInfo, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            }
            return items;
        }
        items = new ArrayList<>(1);
        items.add(billProperty);
        return items;
    }


    /**
     * 根据单据ID查询单据信息
     *
     * @param id 单据ID
     * @return 单据信息
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getBillInfo(K3CloudProxyContext ctx, Object id, String entity) {
        // 参数的封装
        Map<String, Object> param = new HashMap<>(1);
        // id
        param.put("Id", id);
        // The View call takes the argument list [entity, {Id: id}].
        List<Object> params = new ArrayList<>(2);
        // 表单标识
        params.add(entity);
        // 构建参数对象
        params.add(param);
        // The View endpoint path is appended directly to the remote URL.
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.View.common.kdsvc";
        // 调用方法获取单据信息
        Map<String, Object> billInfo = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
                CookieCache.get(ctx.getConfig()));
        // CheckResult gets the request arguments and the URL together with the response, and the
        // value returned by check is used as the bill.
        CheckResult checkResult = new CheckResult(ctx, params, url);
        return (Map<String, Object>) checkResult.check(billInfo);
    }

    /**
     * 分次返回单据编码
     *
     * @param ctx      计划任务上下文参数
     * @param filter   计划任务过滤参数
     * @param orderBy  排序参数
     * @param entity   实体
     * @return 单据编码集合
     */
    private static List<Object> getBillCode(K3CloudProxyContext ctx, List<Map<String, Object>> filter, List<Map<String, String>> orderBy, String entity) {
        // The bill query endpoint returns rows of field values, not whole bills.
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // 构建计划任务文本域的筛选参数
        Object parseFilter = parseFilter(ctx, entity, filter);
        // 构建排序参数
        String parseOrderBy = parseOrderBy(orderBy);
        // 构建星空的查询的字段Key
        String fieldKey = K3CloudBizAction.getFieldKey(ctx, entity);
        Map<String, Object> param = getParam(entity, parseFilter, parseOrderBy, fieldKey);
        List<Object> resultList = new ArrayList<>();
        // 按2000条一次分页请求
        int i = 0;
        // Paging starts at page 0, and getBillCodeList fills resultList in place.
        getBillCodeList(ctx, url, param, resultList, i);
        return resultList;
    }


    /**
     * 递归分页查询单据编码，每次查询2000条，返回条数不足2000时结束
     *
     * @param ctx        计划任务上下文参数
     * @param url        查询地址
     * @param param      参数
     * @param resultList 返回单据编码集合
     * @param i         递归查询第i次
     */
    @SuppressWarnings("unchecked")
    private static void getBillCodeList(K3CloudProxyContext ctx, String url, Map<String, Object> param, List<Object> resultList, int i) {
        // Every request asks for 2000 rows starting at page × 2000, and the same param map is
        // updated before each request.
        int limit = 2000;
        param.put("StartRow", i * limit);
        param.put("Limit", limit);
        // The query endpoint takes a single-element argument list.
        List<Object> params = Collections.singletonList(param);
        // 调用系统方法
        List<List<Object>> ids = (List<List<Object>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
                CookieCache.get(ctx.getConfig()));
        CheckResult checkResult = new CheckResult(ctx, params, url);
        // check returns the rows that are then read below.
        ids = (List<List<Object>>) checkResult.check(ids);
        for (List<Object> s : ids) {
            // Keeps the first column of each row.
            resultList.add(s.get(0));
        }
        // A full page triggers the next page through recursion, one level per 2000 rows. For
        // example, 4500 matches take requests at 0, 2000 and 4000, and the last returns 500 rows
        // and stops. Exactly 4000 matches need a third request that returns 0 rows.
        if (ids.size() >= limit) {
            i++;
            getBillCodeList(ctx, url, param, resultList, i);
        }
    }

    /**
     * @param ctx        计划任务上下文参数
     * @param entity     实体
     * @param filterList 计划任务过滤参数
     */
    private static Object parseFilter(K3CloudProxyContext ctx, String entity, List<Map<String, Object>> filterList) {
        // Null or empty conditions return null instead of an empty builder.
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }
        StringBuilder filterStr = new StringBuilder();
        // Maps each property name to a list whose first element is its data type.
        Map<Object, List<Object>> entityMetaDate = K3CloudBizAction.getEntityMetaDate(ctx, entity);
        parseFilter(ctx, entityMetaDate, filterStr, filterList);
        return filterStr;
    }

    /**
     * @param ctx            上下文参数
     * @param entityMetaDate 元数据
     * @param filterStr      StringBuilder 中缀计算公式
     * @param filterList     过滤集合
     */
    public static void parseFilter(K3CloudProxyContext ctx, Map<Object, List<Object>> entityMetaDate, StringBuilder filterStr, List<Map<String, Object>> filterList) {
        // Each condition becomes "[left bracket]column operator value[right bracket]". For
        // example, FNumber = A'1 joined by AND to FQty > 5 of type decimal gives "FNumber = 'A''1'
        // AND FQty > 5".
        int size = filterList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> filterMap = filterList.get(i);
            Object filter_column = filterMap.get("filter_column");
            // filter_compare is required: a missing entry fails on toString.
            String filter_compare = filterMap.get("filter_compare").toString();
            Object filter_link = filterMap.get("filter_link");
            Object filter_left_bracket = filterMap.get("filter_left_bracket");
            Object filter_right_bracket = filterMap.get("filter_right_bracket");
            List<Object> fieldInfos = entityMetaDate.get(filter_column);
            // A column not in the metadata stops the build, because its type decides both the
            // value conversion and the quoting.
            if (fieldInfos == null || fieldInfos.isEmpty()) {
                throw new IscBizException("星空集成对象中找不到属性：【" + filter_column + "】，请确定该属性字段是否属于该集成对象。");
            }
            Object filter_type = fieldInfos.get(0);
            Object filter_value = getFilterByType(ctx, filterMap.get("filter_value"), filter_type);
            if (filter_left_bracket != null) {
                // Brackets are appended verbatim, so keeping them balanced is up to the caller.
                filterStr.append((Object) filter_left_bracket);
            }
            filterStr.append(filter_column).append(' ');
            buildFilter(filterStr, filter_compare, filter_value, filter_type);
            if (filter_right_bracket != null) {
                filterStr.append((Object) filter_right_bracket);
            }
            // Each condition's own filter_link joins it to the next one. Any value other than "OR"
            // gives AND, and the last condition's link is ignored.
            if (i != size - 1) {
                filterStr.append(("OR".equals(filter_link) ? " OR " : " AND "));
            }
        }
    }


    /**
     * Maps each comparison code to an operator and to where the % wildcards go. For example,
     * CONTAINS gives like '%v%' and ENDS_WITH gives like '%v'. For "in" and "not in" the value is
     * appended raw, since getFilterByType has already built it as ('a','b'). Unknown codes such as
     * "=" or ">=" become the operator as they are.
     */
    private static void buildFilter(StringBuilder filter, String compare, Object value, Object type) {
        switch (compare) {
            case "CONTAINS":
                setFilterParam(filter, "like", '%', value, '%', type);
                break;
            case "<>":
                setFilterParam(filter, "<>", null, value, null, type);
                break;
            case "IS_NOT_NULL":
                filter.append("is not null");
                break;
            case "in":
                filter.append("in").append(' ').append(value);
                break;
            case "not in":
                filter.append("not in").append(' ').append(value);
                break;
            case "IS_NULL":
                filter.append("is null");
                break;
            case "STARTS_WITH":
                setFilterParam(filter, "like", null, value, '%', type);
                break;
            case "NOT_STARTS_WITH":
                setFilterParam(filter, "not like", null, value, '%', type);
                break;
            case "ENDS_WITH":
                setFilterParam(filter, "like", '%', value, null, type);
                break;
            case "NOT_ENDS_WITH":
                setFilterParam(filter, "not like", '%', value, null, type);
                break;
            case "NOT_CONTAINS":
                setFilterParam(filter, "not like", '%', value, '%', type);
                break;
            default:
                setFilterParam(filter, compare, null, value, null, type);
                break;
        }
    }

    /**
     * 无需加单引号的类型
     */
    private static final Set<String> NO_QUOTATION_TYPE = new HashSet<>(Arrays.asList("datetime", "date", "long", "REF", "integer", "decimal"));

    /**
     * Types in NO_QUOTATION_TYPE are appended raw, and any wildcards are left out; a date, for
     * instance, already arrives as a {ts'…'} literal. Other types are quoted with inner quotes
     * doubled, so O'Neil with CONTAINS becomes like '%O''Neil%'.
     */
    private static void setFilterParam(StringBuilder filter, String qcp, Character prefix, Object value, Character suffix, Object type) {
        if (NO_QUOTATION_TYPE.contains(type)) {
            filter.append(qcp).append(' ').append(value);
        } else {
            filter.append(qcp).append(' ').append(SINGLE_QUOTE);
            if (prefix != null) {
                filter.append((char) prefix);
            }
            filter.append(String.valueOf(value).replace("'", "''"));
            if (suffix != null) {
                filter.append((char) suffix);
            }
            filter.append('\'');
        }
    }

    /**
     * 处理根据集成配置的类型来转化计划任务配置的数据。实现的过程中可能会在转化类型失败时抛出异常，此时可能是由于星空实体对象设计不当引起的。
     *
     * @param ctx           计划任务上下文
     * @param filter_value  计划任务筛选条件的”值“
     * @param filter_type   集成对象中该属性字段的类型
     * @return 返回转化类型后的计划任务筛选条件的”值“
     */
    @SuppressWarnings("unchecked")
    public static Object getFilterByType(K3CloudProxyContext ctx, Object filter_value, Object filter_type) {

        // The checks run in order. Empty values and the text "null" come first, then strings
        // wrapped in parentheses, lists and JSON array strings, and only after those the property
        // type. So a list is turned into an "in" list whatever the type is.
        try {
            if(ObjectUtils.isEmpty(filter_value) || D.s(filter_value).equalsIgnoreCase("null")){
                return filter_value;
            }
            if(D.s(filter_value).startsWith("(") && D.s(filter_value).endsWith(")")){
                // Double quotes become single quotes, so ("a","b") becomes ('a','b').
                return D.s(filter_value).trim().replace('"', SINGLE_QUOTE);
            }

            if(filter_value instanceof List){
                return getFilterValueFromList((List<Object>)filter_value);
            }
            if (D.s(filter_value).startsWith("[") && D.s(filter_value).endsWith("]")) {
                // fastjson parses a text such as ["a","b"] before it is built into a quoted list.
                List<Object> value = JSON.parseObject(D.s(filter_value), List.class);
                return getFilterValueFromList(value);
            }
            if (filter_type.equals("boolean")) {
                return getFilterBooleanValue(filter_value);
            }
            if (filter_type.equals("datetime") || filter_type.equals("date")) {
                return getDataTime(filter_value);
            }
            // Long and reference values become numbers, which setFilterParam leaves unquoted.
            if (filter_type.equals("long") || filter_type.equals("REF")) {
                return D.l(filter_value);
            }
            if (filter_type.equals("integer")) {
                return D.i(filter_value);
            }
            if (filter_type.equals("decimal")) {
                return D.n(filter_value);
            }
            // Types not handled above, such as plain text, keep their original value.
            if (!filter_type.equals("ml_string_k3c")) {
                return filter_value;
            }
            return getMlString(filter_value, ctx);
        } catch (Exception e) {
            throw new IllegalArgumentException("无法将值" + filter_value + "转换为" + filter_type + "类型", e);
        }
    }

    /***
     * 获取多语言的值
     * @param filter_value 多语言字段值 如果是 {
     *     "zh_CN": 中文,
     *     "en_Us": 英文,
     *     "zh_TW":台湾
     * }
     * @param ctx  计划任务上下文
     * @return 按连接配置中icid对应的语言取值
     */
    @SuppressWarnings("unchecked")
    private static Object getMlString(Object filter_value, K3CloudProxyContext ctx) {
        // The connection configuration's icid chooses the language key. For example, icid "zh_CN"
        // with {"zh_CN": "物料"} gives "物料", and a missing key gives null.
        Object icid = ctx.getConfig().get("icid");
        if (filter_value instanceof Map) {
            Map<String, Object> value = (Map<String, Object>) filter_value;
            return value.get(icid);
        }
        // A JSON object string is parsed with fastjson and read the same way as a Map.
        if (D.s(filter_value).startsWith("{") && D.s(filter_value).endsWith("}")) {
            Map<String, Object> value = JSON.parseObject(D.s(filter_value), Map.class);
            return value.get(icid);
        }
        return filter_value;
    }


    /**
     * Quotes every element and doubles any quote inside it, so [a, b'c] becomes ('a','b''c') and
     * an empty list becomes (). The StringBuilder itself is returned.
     */
    private static Object getFilterValueFromList(List<Object> value){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int i = 0; i < value.size(); i++) {
            stringBuilder.append(SINGLE_QUOTE).append(String.valueOf(value.get(i)).replace("'", "''")).append(SINGLE_QUOTE);
            if (i != value.size() - 1) {
                stringBuilder.append(',');
            }
        }
        return stringBuilder.append(')');
    }

    /**
     * Matching ignores case and surrounding spaces: true or 1 gives 1, and false, 0 or blank gives
     * 0. Any other text, such as "yes", throws.
     */
    private static Object getFilterBooleanValue(Object b) {
        if(null == b) {
            return 0;
        }
        String s = b.toString().trim();
        if(s.length() == 0) {
            return 0;
        }
        if("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s)) {
            return 0;
        }
        if("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)) {
            return 1;
        }
        throw new IscBizException("异常的布尔类型数据 '"+ s +"'.");
    }

    /**
     * Formats with the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone and wraps the
     * result as {ts'…'}. A new formatter is created on each call.
     */
    private static String getDataTime(Object dateTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "{ts'" + df.format(D.t(dateTime)) + "'}";
    }

    /**
     * 返回构建返回的数据参数
     *
     * @param entity       表单标识
     * @param parseFilter  过滤条件
     * @param parseOrderBy 排序条件
     * @param fieldKey     查询字段
     */
    public static Map<String, Object> getParam(String entity, Object parseFilter, String parseOrderBy, String fieldKey) {
        // FormId and FieldKeys are always set. FilterString is set only when conditions exist.
        // OrderString is set whenever it is non-null, which includes the empty string that
        // parseOrderBy returns when there is no sort.
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        if (null != parseFilter) {
            param.put("FilterString", parseFilter);
        }
        if (null != parseOrderBy) {
            param.put("OrderString", parseOrderBy);
        }
        return param;
    }

    /***
     * 排序转换
     * @param orderBy 排序规则 [
     *             {
     *                 "sort_field": "FNumber",
     *                 "sort_mode": "ASC"
     *             }]
     * @return 升序返回 FNumber ASC
     */
    private static String parseOrderBy(List<Map<String, String>> orderBy) {
        // For example, [{FNumber, ASC}, {FDate, DESC}] gives "FNumber ASC,FDate DESC". A null or
        // empty list gives "" rather than null.
        StringBuilder orderByStr = new StringBuilder();
        if (null != orderBy && orderBy.size() > 0) {
            for (int i = 0; i < orderBy.size(); i++) {
                Map<String, String> od = orderBy.get(i);
                String sort_field = od.get("sort_field");
                String sort_mode = od.get("sort_mode");
                // A comma goes only between entries, never after the last one.
                if (i + 1 < orderBy.size()) {
                    orderByStr.append(sort_field).append(' ').append(sort_mode).append(',');
                } else {
                    orderByStr.append(sort_field).append(' ').append(sort_mode);
                }
            }
        }
        return orderByStr.toString();
    }

}
