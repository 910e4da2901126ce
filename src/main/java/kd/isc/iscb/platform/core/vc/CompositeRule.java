/*
 * Chains the sub-rules listed in the configuration, so each rule's output becomes the next rule's
 * input, stopping at the first null. Sub-rules are built once in the constructor from their own
 * configuration rows with the same connections. A composite sub-rule is rejected, so nesting stays
 * one level deep.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 组合规则。 组合规则结合多个其他规则实现字段值与其他系统自定义内容的映射。
 *
 */
class CompositeRule extends AbstractValueConversionRule {

	/** 子规则列表 */
	private List<ValueConversionRule> rules;

	/**
	 * 组合规则的构造函数
	 * 
	 * @param cfg 数据表“值转换规则”的一行数据
	 * @param src 当前值转换规则作用的源系统连接
	 * @param tar 当前值转换规则作用的目标系统连接
	 */
	CompositeRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);

		// 获取子规则列表
		DynamicObjectCollection items = cfg.getDynamicObjectCollection("sub_rules");
		rules = new ArrayList<ValueConversionRule>(items.size());
		for (DynamicObject item : items) {
			Object ruleId = item.get("sub_rule_id");
			DynamicObject sub_cfg = BusinessDataServiceHelperProxy.loadSingle(ruleId, "isc_value_conver_rule");
			ValueConversionRule rule = ValueConversionRuleFactory.getRule(sub_cfg, src, tar);
			// The check runs after the factory has built the sub-rule, so any error from
			// constructing it surfaces first.
			if ("composite".equals(sub_cfg.getString("rule_type"))) {
				throw new IscBizException("组合规则（" + cfg.get("number") + "）不允许引用组合规则作为子规则！");
			}
			rules.add(rule);
		}

	}

	@Override
	public Object cast(String param) {
		// Example: with rules A then B, input 5 gives B.cast(A.cast("5").toString()); if A returns
		// null, B is skipped and null is returned. With no sub-rules the input string comes back
		// unchanged.
		Object value = param;
		for (ValueConversionRule rule : rules) {
			value = rule.cast(value.toString());
			if (value == null) {
				break;
			}
		}
		return value;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString(IS_CACHED));
	}

	@Override
	public boolean useRedisCache() {
		return this.useDbCache();
	}

}
