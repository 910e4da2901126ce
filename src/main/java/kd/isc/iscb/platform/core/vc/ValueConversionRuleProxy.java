/*
 * Decorates a value conversion rule with result caching and optional on-demand data copying.
 * Config, connection and cache-flag calls go straight to the wrapped rule. cast first checks
 * ValueConversionCacheManage by rule and input. On a miss it runs the wrapped rule, and if that
 * returns null while a data copy trigger is configured, it copies the matching source row by
 * primary key and runs the rule again. The result, or a null marker, is then saved under the
 * input.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ValueConversionRuleProxy implements ValueConversionRule {

    /**
     * Saved to the cache in place of a null result; cast treats a cached marker like a miss and
     * evaluates again.
     */
    private static final String NULL_CONSTANT = "NULL_CONSTANT";
    private ValueConversionRule rule;

    ValueConversionRuleProxy(ValueConversionRule rule) {
        this.rule = rule;
    }

    @Override
    public DynamicObject getRuleConfig() {
        return rule.getRuleConfig();
    }

    @Override
    public ConnectionWrapper getSourceConnection() {
        return rule.getSourceConnection();
    }

    @Override
    public ConnectionWrapper getTargetConnection() {
        return rule.getTargetConnection();
    }

    @Override
    public Object cast(String src) {
        // A null input returns null without touching the cache, leaving the default handling to
        // the caller.
        if (src == null) {
            return null;
        }
        Object tar = ValueConversionCacheManage.get(rule, src);
        if (tar == null || tar.equals(NULL_CONSTANT)) {
            tar = rule.cast(src);
            // The copy runs only when a trigger is configured, and a second null after the copy is
            // an error.
            if (tar == null && rule.getRuleConfig().get("data_copy_trigger") != null) {
                // 没找到，通过数据集成工具复制数据
                String execution = doDataCopy(src);
                tar = rule.cast(src); // 同步之后再次映射
                if (tar == null) {
                    // 依然找不到映射数据，抛异常
                    throw new IscBizException("数据集成执行结果（" + execution + "）从源系统同步了1行数据到目标系统，但值转换规则执行结果仍然为空，请检查该启动方案与值转换规则是否匹配。");
                }
            }
            // 缓存按传入参数key
            ValueConversionCacheManage.save(rule, src, (tar != null ? tar : NULL_CONSTANT));
        }
        return tar;
    }

    /**
     * The copy must move exactly one row: zero or several rows throw, and the execution number is
     * returned for use in later messages.
     */
    private String doDataCopy(String src) {
        String pk = getSourcePrimaryKey();
        Map<String, Object> data = prepareDataCopyFilter(src, pk);
        long id = D.l(rule.getRuleConfig().get("data_copy_trigger_id"));
        DynamicObject trigger = DataCopyTrigger.get(id);
        // AUTO_COM marks this task as started automatically, and the filter map is its only input.
        DynamicObject execution = DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.AUTO_COM);
        int count = DataCopyTask.execute(execution);
        if (count == 1) {
            return execution.getString("number");
        } else {
            throw new IscBizException("数据集成执行结果（" + execution.get("number") + "）的总行数是" + count + "行，不符合自动数据集成的要求。");
        }
    }

    private Map<String, Object> prepareDataCopyFilter(String src, String pk) {
        List<Map<String, Object>> filterList = new ArrayList<>(1);
        // A single condition of the form primary key equals input, so the brackets and link
        // operator stay empty.
        Map<String, Object> filter = new HashMap<>(6);
        filter.put("filter_left_bracket", "");
        filter.put("filter_column", pk);
        filter.put("filter_compare", "=");
        filter.put("filter_value", src);
        filter.put("filter_right_bracket", "");
        filter.put("filter_link", "");
        filterList.add(filter);

        Map<String, Object> data = new HashMap<>(2);
        // $is_filter turns on filtering so that $filter_items is applied to the copy.
        data.put("$is_filter", Boolean.TRUE);
        data.put("$filter_items", filterList);
        return data;
    }

    private String getSourcePrimaryKey() {
        long id = D.l(rule.getRuleConfig().get("source_data_schema_id"));
        DynamicObject meta = MetaDataSchema.get(id);
        String pk = MetaUtil.getPrimaryKey(meta);
        // A null key from MetaUtil is rejected because the filter can match only one column.
        if (pk == null) {
            throw new IscBizException("集成对象（" + meta.get("full_name") + "）不是单字段主键，不支持值转换规则的自动数据集成。");
        }
        return pk;
    }

    @Override
    public boolean useDbCache() {
        return rule.useDbCache();
    }

    @Override
    public boolean useRedisCache() {
        return rule.useRedisCache();
    }
}
