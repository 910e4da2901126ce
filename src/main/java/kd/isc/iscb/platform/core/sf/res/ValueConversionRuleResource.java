/*
 * Turns a value conversion rule into a script function. Each call builds the rule from the
 * resource's configuration record, together with connections for its source and target data
 * sources, and converts the first argument. Conversion keeps the shape of lists and arrays and
 * recurses into them, passing each scalar to the rule in string form.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ValueConversionRuleResource extends Resource {

	public ValueConversionRuleResource(ResourceCategory category, long id,
			String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(final ScriptContext ctx) {
		return new NativeFunction() {
			@Override
            public String name() {
				return ValueConversionRuleResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// The rule and both connections are obtained again on every call rather than kept
				// between calls.
				ValueConversionRule rule = getRule();
				// Only the first argument is used; a call with no arguments fails when indexing
				// the array.
				Object param = args[0];
				return cast(rule, param);
			}
		};
	}

	public ValueConversionRule getRule() {
		DynamicObject cfg = getDynamicObject();
		ConnectionWrapper src = DataSourceResource.getConnection(cfg
				.getLong("source_data_source_id"));
		ConnectionWrapper tar = DataSourceResource.getConnection(cfg
				.getLong("target_data_source_id"));
		ValueConversionRule rule = ValueConversionRuleFactory.getRule(cfg, src,
				tar);
		return rule;
	}

	public static Object cast(ValueConversionRule rule, Object param) {
		// Null is returned unconverted, including null elements inside lists and arrays.
		if (param == null) {
			return null;
		}
		// Nested containers recurse. For example, [["a"], "b"] comes back as a list holding a
		// list, with both strings converted.
		if (param instanceof List) {
			return castList(rule, (List<?>) param);
		} else if (param instanceof Object[]) {
			return castArray(rule, (Object[]) param);
		} else {
			// Scalars go through D.s before the rule sees them, so a number reaches rule.cast in
			// its string form.
			return rule.cast(D.s(param));
		}
	}

	private static Object castArray(ValueConversionRule rule, Object[] list) {
		Object[] values = new Object[list.length];
		for (int i = 0; i < list.length; i++) {
			Object item = list[i];
			values[i] = cast(rule, item);
		}
		return values;
	}

	private static Object castList(ValueConversionRule rule, List<?> list) {
		// A new list is built; the caller's list is not modified.
		List<Object> values = new ArrayList<>(list.size());
		for (Object item : list) {
			values.add(cast(rule, item));
		}
		return values;
	}
}
