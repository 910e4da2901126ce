/*
 * Builds value conversion rules from a rule configuration record and runs them with fallback and
 * error handling. getRule picks the implementation from the configured rule_type and always wraps
 * it in a ValueConversionRuleProxy, so every cast goes through that proxy's cache. run calls
 * innerRun, which tries the rule's cast first and falls back to the configured default_value when
 * the input or the result is null. run turns failures into ValueConversionException and records
 * elapsed time for the rule whether or not the conversion succeeded.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ValueConversionRuleFactory {
    private static final String FIELD_NUMBER = "number";

    public static final String EX_TIPS = "解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：help.example/article/45419。";

    public static Object test(long ruleId, String value) {
        // The push must be matched by the pop in finally, so the license flag is restored even
        // when the mapping lookup throws.
        ConnectionManager.pushResLicense(true);
        try {
            return MapDataUtil.findMappingValue(ruleId, value);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * An unknown or null rule_type throws UnsupportedOperationException rather than returning
     * null.
     */
    public static ValueConversionRule getRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
        String type = cfg.getString("rule_type");
        ValueConversionRule rule = null;
        if ("mapping".equals(type)) {  // 手工维护
            rule = new ManualMappingRule(cfg, src, tar);
        } else if ("auto".equals(type)) { // 自动维护
            rule = new AutoMappingRule(cfg, src, tar);
        } else if ("sql".equals(type)) {  // SQL脚本
            rule = new SQLRule(cfg, src, tar);
        } else if ("java".equals(type)) {  // Java表达式
            rule = new JavaRule(cfg, src, tar);
        } else if ("tlb".equals(type)) {   // 常量对照表
            rule = new ConstLookupTable(cfg, src, tar);
        } else if ("composite".equals(type)) {  // 组合规则
            rule = new CompositeRule(cfg, src, tar);
        } else if ("script".equals(type)) {  // 脚本
            rule = new ScriptRule(cfg, src, tar);
        } else {
            throw new UnsupportedOperationException("TODO - " + type);
        }
        return new ValueConversionRuleProxy(rule);
    }

    /**
     * The finally block records consumption for every call, including failed ones, and the title
     * is cut to 400 characters.
     */
    public static Object run(PropertyAssembler p, ValueConversionRule rule, String value) {
        long start = System.currentTimeMillis();
        try {
            return innerRun(rule, value, p);
        } catch (Exception e) {
            throw castError(rule, e);
        } finally {
            String title = StringUtil.trim("值转换规则名称【" + rule.getRuleConfig().getString("name") + "】", 400);
            IscConsumeInfo.recordOnce(start, rule.getRuleConfig(), title);
        }
    }

    /**
     * Exceptions that are already ValueConversionException pass through unchanged, so the detailed
     * messages built in innerRun are kept; other exceptions are wrapped with the rule number.
     */
    private static ValueConversionException castError(ValueConversionRule rule, Exception e) {
        if (e instanceof ValueConversionException) {
            return (ValueConversionException) e;
        } else {
            String message = "转换规则（" + rule.getRuleConfig().getString(FIELD_NUMBER) + ")执行失败。原因：" + e.getMessage();
            return new ValueConversionException(message, e);
        }
    }

    /**
     * A null input skips cast entirely and goes straight to the default-value handling.
     */
    private static Object innerRun(ValueConversionRule rule, String value, PropertyAssembler p) {
        if (value != null) {
            try {
                Object v = rule.cast(value);
                // A null cast result is handled the same way as a null input.
                if (v != null) {
                    return v;
                }
            } catch (Exception e) {
                // The message asks the user to test the rule with this exact input, and the cause
                // is kept for the stack trace.
                DynamicObject cfg = rule.getRuleConfig();
                throw new ValueConversionException("值转换规则（" + cfg.getString(FIELD_NUMBER) + "："
                        + cfg.getString("name") + "）执行失败，请使用“" + value + "”作为参数值测试该值转换规则获取更多信息或调整该规则。", e);
            }
        }

        DynamicObject cfg = rule.getRuleConfig();
        String default_value = D.s(cfg.get("default_value"));
        // Each marker below is an exact string match; any other non-null default is evaluated as
        // an expression.
        if (default_value != null) {
            if ("#{null}".equals(default_value)) {
                return "";
            } else if ("#{param}".equals(default_value)) {
                return value;
            } else if ("#{zero_as_null}".equals(default_value)) {
                if ("0".equals(value) || value == null) {
                    return "";
                }
                throw new ValueConversionException("根据转换规则（" + cfg.getString(FIELD_NUMBER) + "："
                        + cfg.getString("name") + "）对源系统字段值（" + value + "）进行转换的结果为“空”，且参数值“" + value + "”不为0，未能转为null，转换失败。\r\n"
                        + EX_TIPS);
            } else {
                try {
                    // The expression is evaluated without any context, so it can use only
                    // constants or globals, not the source value.
                    return EvaluatorFactory.get(null, default_value, null).eval(null, null, null);
                } catch (Exception e) {
                    throw new ValueConversionException("值转换规则（" + cfg.getString(FIELD_NUMBER) + "："
                            + cfg.getString("name") + "）的默认值执行失败，请检查默认值设置。", e);
                }
            }
        } else if (value == null) {
            return "";

        } else if (p != null) {
            String message = "根据转换规则（" + cfg.getString(FIELD_NUMBER) + "："
                    + cfg.getString("name") + "）对源系统字段值（" + value + "）进行转换的结果为“空”，不能作为目标系统字段（"
                    + p.getProperty() + "）的赋值。\r\n" + EX_TIPS;
            throw new ValueConversionException(message);

        } else {
            String message = "根据转换规则（" + cfg.getString(FIELD_NUMBER) + "："
                    + cfg.getString("name") + "）对源系统字段值（" + value + "）进行转换的结果为“空”。\r\n" + EX_TIPS;
            throw new ValueConversionException(message);

        }
    }

}
