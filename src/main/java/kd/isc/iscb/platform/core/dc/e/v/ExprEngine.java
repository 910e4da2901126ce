/*
 * Resolves expression text to an Expression instance from a static registry that is filled once
 * when the class loads. Lookup tries an exact key first, then keys that may appear anywhere in the
 * text, then prefix keys used for parameterised forms such as "#{replace(". getExpression throws
 * when nothing matches. The same Expression objects are returned on every call, so all callers
 * share them.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.expressions.Boid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.CtxUserId;
import kd.isc.iscb.platform.core.dc.e.v.expressions.ExecutionId;
import kd.isc.iscb.platform.core.dc.e.v.expressions.ExecutionNumber;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Md5Soid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Md5SsidPlusSoid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.MurSoid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.NewId;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Now;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Null;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Replace;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Rtrim;
import kd.isc.iscb.platform.core.dc.e.v.expressions.ScheduledTime;
import kd.isc.iscb.platform.core.dc.e.v.expressions.SchemaId;
import kd.isc.iscb.platform.core.dc.e.v.expressions.SchemaNumber;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Soid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Ssid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.SsidPlusSoid;
import kd.isc.iscb.platform.core.dc.e.v.expressions.SuperKey;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Tenant;
import kd.isc.iscb.platform.core.dc.e.v.expressions.TimeStamp;
import kd.isc.iscb.platform.core.dc.e.v.expressions.Today;
import kd.isc.iscb.platform.core.dc.e.v.expressions.TriggerId;
import kd.isc.iscb.platform.core.dc.e.v.expressions.TriggerNumber;
import kd.isc.iscb.platform.core.dc.e.v.expressions.numeric.Dec;
import kd.isc.iscb.platform.core.dc.e.v.expressions.numeric.Div;
import kd.isc.iscb.platform.core.dc.e.v.expressions.numeric.Inc;
import kd.isc.iscb.platform.core.dc.e.v.expressions.numeric.Mul;

public class ExprEngine {

	/**
	 * Keys are either whole expressions matched exactly or fragments that are also listed in one
	 * of the two lists below. A fragment added here but missing from those lists would match only
	 * exact text.
	 */
	private static Map<String, Expression> exprs = new LinkedHashMap<String, Expression>();
	private static List<String> keysStartedWith = new ArrayList<String>();
	private static List<String> keysContained = new ArrayList<String>();

	static {
		// Also listed in keysContained, so any text that holds "($keys" maps to SuperKey.
		exprs.put("($keys", new SuperKey());
		exprs.put("#{null}", new Null());
		exprs.put("#{now}", new Now());
		exprs.put("#{today}", new Today());
		exprs.put("#{ssid}", new Ssid());
		exprs.put("#{tenant}", new Tenant());
		exprs.put("#{ssid+','+soid}", new SsidPlusSoid());
		exprs.put("#{soid}", new Soid());
		exprs.put("#{md5(ssid+','+soid)}", new Md5SsidPlusSoid());
		exprs.put("#{md5(soid)}", new Md5Soid());
		exprs.put("#{mur(soid)}", new MurSoid());
		exprs.put("#{execution_id}", new ExecutionId());
		exprs.put("#{execution_number}", new ExecutionNumber());
		exprs.put("#{trigger_number}", new TriggerNumber());
		exprs.put("#{trigger_id}", new TriggerId());
		exprs.put("#{schema_id}", new SchemaId());
		exprs.put("#{schema_number}", new SchemaNumber());
		exprs.put("#{scheduled_time}", new ScheduledTime());
		exprs.put("#{ctx_user_id}", new CtxUserId());
		// Prefix keys from here on must also be added to keysStartedWith; otherwise text such as
		// "#{new_x}" would never reach them.
		exprs.put("#{new_", new NewId());
		exprs.put("#{now-", new TimeStamp());
		exprs.put("#{replace(", new Replace());
		exprs.put("#{rtrim(", new Rtrim());
		exprs.put("#{boid(", new Boid());

		// 数值类计算
		exprs.put("#{inc(", new Inc());
		// The numeric helpers are matched by prefix in the same way as the keys above.
		exprs.put("#{dec(", new Dec());
		exprs.put("#{mul(", new Mul());
		exprs.put("#{div(", new Div());

		// No prefix in this list starts another one, so for any text at most one of them can
		// match.
		keysStartedWith.add("#{new_");
		keysStartedWith.add("#{now-");
		keysStartedWith.add("#{replace(");
		keysStartedWith.add("#{rtrim(");
		keysStartedWith.add("#{boid(");
		keysStartedWith.add("#{inc(");
		keysStartedWith.add("#{dec(");
		keysStartedWith.add("#{mul(");
		keysStartedWith.add("#{div(");

		// Contained keys are checked before prefix keys, so they take precedence.
		keysContained.add("($keys");
	}

	public static Expression getExpression(String expr) {
		Expression expression = innerGetExpression(expr);
		if (expression != null) {
			return expression;
		}
		throw new IllegalArgumentException(expr);

	}

	/**
	 * Returns null when nothing matches. For example, "#{now}" matches exactly, while "#{now-5}"
	 * misses the exact lookup and matches the "#{now-" prefix, giving TimeStamp.
	 */
	private static Expression innerGetExpression(String expr) {
		Expression expression = exprs.get(expr);
		if (expression != null) {
			return expression;
		}

		// 包含指定字符的用Contains去匹配特殊符号
		for (String key : keysContained) {
			// Because this runs before the prefix check, "#{replace(($keys)}" resolves to
			// SuperKey, not Replace.
			if (expr.contains(key)) {
				return exprs.get(key);
			}
		}

		for (String key : keysStartedWith) {
			if (expr.startsWith(key)) {
				return exprs.get(key);
			}
		}
		return expression;
	}

}
