/*
 * Holds the settings one comparison execution needs, read from the execution record and its
 * isc_data_comp definition. prepareFilter joins the definition's data_scope rows with the
 * execution's named parameters into a list of condition maps. It resolves each value through
 * ExprEvaluator and splits value ranges into two bounded conditions. The timestamp-field settings,
 * compensation settings and update field lists are loaded lazily on first use and cached; each
 * loader reads the definition again by data_comp_id. A fresh Counter is created with each instance
 * to collect that run's totals.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;

public class DataCompParam {
    private static final String FILTER_VALUE_VAR = "filter_value_var";
    private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_COLUMN = "filter_column";
    private DataCopyParam dataCopyParam;
    private DynamicObject execution;
    private Counter counter = new Counter();
    private Pair<String, String> tarTsField;
    private Pair<String, String> srcTsField;
    private String tsExpr;//比较字段
    private DynamicObject compensateSchema;
    private boolean flag;//补偿标志位
    private List<String> srcList;
    private List<String> tarList;

    /**
     * Builds the DataCopyParam from the schema with one extra entry, datacomp=1. parseFilterValue
     * later passes it to ExprEvaluator.
     */
    private DataCompParam(DynamicObject schema) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("datacomp", "1");
        dataCopyParam = new DataCopyParam(schema, map);

    }

    public DataCompParam(DynamicObject execution, DynamicObject schema) {
        this(schema);
        this.execution = execution;
    }

    public Counter getCounter() {
        return counter;
    }

    public DataCopyParam getDataCopyParam() {
        return dataCopyParam;
    }

    //exe-》params
    private Map<String, Object> getFilterParams() {
        // Maps each param_name to its param_value; when a name repeats, the last row wins.
        DynamicObjectCollection filterEntry = execution.getDynamicObjectCollection("params_entryentity");
        Map<String, Object> params = new HashMap<>(filterEntry.size());
        for (DynamicObject object : filterEntry) {
            params.put(object.getString("param_name"), object.get("param_value"));
        }
        return params;
    }

    /**
     * An empty result is returned as Collections.emptyList(), which callers cannot modify.
     */
    public List<Map<String, Object>> prepareFilter() {
        Map<String, Object> params = getFilterParams();
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
        DynamicObjectCollection filter_entries = (DynamicObjectCollection) comp.get("data_scope");
        List<Map<String, Object>> filter = prepareFilter(params, filter_entries);
        return filter.isEmpty() ? Collections.emptyList() : filter;
    }

    /**
     * Output keeps the data_scope row order. A plain value yields one map with brackets, column,
     * operator, value and link copied from the row; a ValueRange yields two maps.
     */
    private List<Map<String, Object>> prepareFilter(Map<String, Object> params, DynamicObjectCollection filter_entries) {
        List<Map<String, Object>> filter = new ArrayList<>();
        for (DynamicObject obj : filter_entries) {
            Object filter_column = obj.get(FILTER_COLUMN);
            Object compare = obj.get(FILTER_COMPARE);
            Object value = parseFilterValue(params, obj);
            checkFilterValue(filter_column, compare, value);
            if (value instanceof ValueRange) {
                handleValueRange(filter, obj, filter_column, (ValueRange<?>) value);
            } else {
                Map<String, Object> item = new HashMap<>();
                item.put(FILTER_LEFT_BRACKET, obj.get(FILTER_LEFT_BRACKET));
                item.put(FILTER_COLUMN, filter_column);
                item.put(FILTER_COMPARE, compare);
                item.put(FILTER_VALUE, value);
                item.put(FILTER_RIGHT_BRACKET, obj.get(FILTER_RIGHT_BRACKET));
                item.put(FILTER_LINK, obj.get(FILTER_LINK));
                filter.add(item);
            }
        }
        return filter;
    }

    /**
     * The fixed value is tried first and the named parameter second. The chosen value is then
     * passed through ExprEvaluator.calc with the DataCopyParam, so the result may be a ValueRange.
     */
    private Object parseFilterValue(Map<String, Object> params, DynamicObject obj) {
        Object value = obj.get(FILTER_VALUE_FIXED);
        value = getFilterValue(params, obj, value);
        value = ExprEvaluator.calc(value, dataCopyParam, null, null);
        return value;
    }

    private Object getFilterValue(Map<String, Object> params, DynamicObject obj, Object value) {
        // D.s of the fixed value decides: non-null keeps the fixed value, null looks up params by
        // the name in filter_value_var, and a missing name gives null.
        if (D.s(value) != null) {
            return value;
        } else {
            String filter_value_var = obj.getString(FILTER_VALUE_VAR);
            return params.get(filter_value_var);
        }
    }

    /**
     * A null value is accepted only for IS_NULL and IS_NOT_NULL; any other operator throws an
     * IscBizException naming the column.
     */
    private void checkFilterValue(Object filter_column, Object compare, Object value) {
        if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
            throw new IscBizException("条件字段(" + filter_column + ")没有设置比较值！");
        }
    }

    /**
     * Turns a range into column >= lower AND column <= upper, wrapped in one more pair of brackets
     * around any the row already has. For example, the range 1 to 5 with no brackets gives "( col
     * >= 1 AND" and "col <= 5 )", followed by the row's own link, so the pair acts as one
     * condition in the chain.
     */
    private void handleValueRange(List<Map<String, Object>> filter, DynamicObject obj, Object filter_column, ValueRange<?> value) {
        Map<String, Object> item = new HashMap<>();
        String leftBracket = D.s(obj.get(FILTER_LEFT_BRACKET));
        String rightBracket = D.s(obj.get(FILTER_RIGHT_BRACKET));
        item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : ("(" + leftBracket));
        item.put(FILTER_COLUMN, filter_column);
        item.put(FILTER_COMPARE, ">=");
        item.put(FILTER_VALUE, value.getLBound());
        item.put(FILTER_LINK, "AND");
        filter.add(item);
        item = new HashMap<>();
        item.put(FILTER_COLUMN, filter_column);
        item.put(FILTER_COMPARE, "<=");
        item.put(FILTER_VALUE, value.getUBound());
        item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : (rightBracket + ")"));
        item.put(FILTER_LINK, obj.get(FILTER_LINK));
        filter.add(item);
    }

    public String getExecutionId() {
        return execution.getString("id");
    }

    public String getStrategy() {
        return execution.getString("strategy");
    }

    /**
     * Loads the definition, splits src_ts_field and tar_ts_field with getCompField, and stores
     * ts_expr unchanged.
     */
    private void getCompExpr() {
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
        String src_ts_field = comp.getString("src_ts_field");
        String tar_ts_field = comp.getString("tar_ts_field");
        tarTsField = getCompField(tar_ts_field);
        tsExpr = comp.getString("ts_expr");
        srcTsField = getCompField(src_ts_field);
    }

    private void initSynParam() {
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
        compensateSchema = comp.getDynamicObject("trigger");
        flag = comp.getBoolean("auto_compensate");
    }

    /**
     * Splits text such as name(type) at the first "(". The first part is everything before that
     * bracket; the second runs from that bracket up to, but not including, the first ")". Text
     * lacking either bracket makes substring throw.
     */
    private Pair<String, String> getCompField(String tar_ts_field) {
        int index1 = tar_ts_field.indexOf("(");
        String tarField = tar_ts_field.substring(0, index1);
        String tarType = tar_ts_field.substring(index1, tar_ts_field.indexOf(")"));
        return new Pair<>(tarField, tarType);
    }

    public DynamicObject getCompensateSchema() {
        if (compensateSchema == null) {
            initSynParam();
        }
        return compensateSchema;
    }

    /**
     * The flag is loaded together with the compensation schema, and the null check on
     * compensateSchema decides whether to load.
     */
    public boolean isFlag() {
        if (compensateSchema == null) {
            initSynParam();
        }
        return flag;
    }

    public Pair<String, String> getSrcTsField() {
        if (srcTsField == null) {
            getCompExpr();
        }
        return srcTsField;
    }

    public Pair<String, String> getTarTsField() {
        if (tarTsField == null) {
            getCompExpr();
        }
        return tarTsField;
    }

    public String getTsExpress() {
        if (tsExpr == null) {
            getCompExpr();
        }
        return tsExpr;
    }

    public List<String> getSourceJudgeFields() {
        return getDataCopyParam().getSourceJudgeFields();
    }

    public List<String> getJudgeFields() {
        return getDataCopyParam().getJudgeFields();
    }

    /**
     * Built on the first call from the source judge fields followed by the source timestamp field
     * name. The cached list itself is returned, so changes a caller makes to it persist.
     */
    public List<String> getSrcFieldsForUpdate() {
        if (srcList == null) {
            srcList = new ArrayList<>();
            srcList.addAll(getSourceJudgeFields());
            srcList.add(getSrcTsField().getA());
        }
        return srcList;
    }

    /**
     * Target counterpart: the target judge fields plus the target timestamp field name, built once
     * and cached.
     */
    public List<String> getTarFieldsForUpdate() {
        if (tarList == null) {
            tarList = new ArrayList<>();
            tarList.addAll(getJudgeFields());
            tarList.add(getTarTsField().getA());
        }
        return tarList;
    }
}
