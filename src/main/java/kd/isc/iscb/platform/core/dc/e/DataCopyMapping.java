/*
 * Translates one source row into a target map using the mapping entries of the data copy schema.
 * The constructor turns each usable entry into an Item with its target path, evaluator, optional
 * aggregation and conversion rule config, ordered by evaluator level. translate() first copies
 * control keys, then applies the source-side items against the source row and the remaining items
 * against the target being built. Meanwhile the thread-locals CURRENT and ASSEMBLER let scripts
 * reach this mapping through get() and convert().
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation.RunAt;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按集成方案的字段映射把源数据翻译为目标数据。
 */
public class DataCopyMapping {

	/**
	 * Keys copied unchanged from source to target when present, ahead of any field mapping.
	 */
	private static final String[] CONTROL_KEYS = { MarkedReader.IGNORE_TAG, "#_TS_STATUS", "$id", "$event_ext_info" };
	/**
	 * Mapping and assembler in use on this thread; set and restored around each translate and
	 * apply.
	 */
	private static final ThreadLocal<DataCopyMapping> CURRENT = new ThreadLocal<DataCopyMapping>();
	private static final ThreadLocal<PropertyAssembler> ASSEMBLER = new ThreadLocal<PropertyAssembler>();

	private final DataCopyParam param;
	private final List<Item> items = new ArrayList<Item>();

	private static final class Item {
		String tar;
		String src;
		boolean judge;
		PropertyAssembler assembler;
		Evaluator evaluator;
		Aggregation aggregation;
		/**
		 * Conversion rule config; the rule itself is built on first use by rule().
		 */
		DynamicObject ruleCfg;
		ValueConversionRule rule;
	}

	public DataCopyMapping(DataCopyParam p) {
		this.param = p;
		for (DynamicObject row : p.getSchema().getDynamicObjectCollection("mapping_entries")) {
			String tar = text(row.get("mapping_tar_column"));
			String src = text(row.get("mapping_src_column"));
			String fixed = D.s(row.get("fixed_value"));
			fixed = fixed == null || fixed.isEmpty() ? null : fixed;
			// Entries without a target, or with neither a source column nor a non-empty fixed
			// value, are skipped.
			if (tar == null || (src == null && fixed == null)) {
				continue;
			}
			int index = 0;
			// A trailing "#n" selects an index: "price#2" becomes target "price" with index 2,
			// while "a#b" and a leading "#" are left as they are.
			int i = tar.lastIndexOf('#');
			if (i > 0 && tar.substring(i + 1).matches("\\d+")) {
				index = Integer.parseInt(tar.substring(i + 1));
				tar = tar.substring(0, i);
			}
			Item item = new Item();
			item.tar = tar;
			item.src = src;
			item.judge = row.getBoolean("candidate_key");
			item.assembler = new PropertyAssembler(p, tar, index);
			item.evaluator = EvaluatorFactory.get(src, fixed, item.assembler);
			// The aggregation is keyed by the source column, or by the target when the value is
			// fixed.
			item.aggregation = AggregationFactory.get(src != null ? src : tar, text(row.get("aggr_fn")));
			Object rule = row.get("value_conver_rule");
			item.ruleCfg = rule instanceof DynamicObject ? (DynamicObject) rule : null;
			items.add(item);
		}
		// Collections.sort is stable, so items of the same evaluator level keep their entry order.
		Collections.sort(items, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return Integer.compare(a.evaluator.level(), b.evaluator.level());
			}
		});
	}

	/** A text field of a mapping row; null when empty (unset text fields hold ""). */
	private static String text(Object v) {
		return StringUtil.trim(D.s(v), null);
	}

	public DataCopyParam getParam() {
		return param;
	}

	public Map<String, Object> translateAll(Map<String, Object> src) {
		return translateAll(src, new LinkedHashMap<String, Object>());
	}

	public Map<String, Object> translateAll(Map<String, Object> src, Map<String, Object> tar) {
		return translate(src, tar, items);
	}

	/**
	 * Translates only entries marked candidate_key, in their sorted order.
	 */
	public Map<String, Object> translateJudgeFieldsOnly(Map<String, Object> src) {
		List<Item> list = new ArrayList<Item>();
		for (Item item : items) {
			if (item.judge) {
				list.add(item);
			}
		}
		return translate(src, new LinkedHashMap<String, Object>(), list);
	}

	/**
	 * Matches on the target path after any "#n" suffix was removed, so "price" selects every
	 * "price#n" entry.
	 */
	public Map<String, Object> translateByAppointedField(Map<String, Object> src, List<String> tarFields) {
		List<Item> list = new ArrayList<Item>();
		for (Item item : items) {
			if (tarFields.contains(item.tar)) {
				list.add(item);
			}
		}
		return translate(src, new LinkedHashMap<String, Object>(), list);
	}

	private Map<String, Object> translate(Map<String, Object> src, Map<String, Object> tar, List<Item> list) {
		for (String key : CONTROL_KEYS) {
			if (src.containsKey(key)) {
				tar.put(key, src.get(key));
			}
		}
		// Saves the outer mapping and assembler and restores them in finally, so a nested
		// translate started from a script leaves the caller's thread state intact.
		DataCopyMapping old = CURRENT.get();
		PropertyAssembler oldAssembler = ASSEMBLER.get();
		CURRENT.set(this);
		try {
			// Source-side items run first so that items evaluated on the target map can read
			// values already assigned.
			for (Item item : list) {
				if (item.evaluator.runOnSource()) {
					apply(item, src, src, tar);
				}
			}
			for (Item item : list) {
				if (!item.evaluator.runOnSource()) {
					apply(item, tar, src, tar);
				}
			}
		} finally {
			CURRENT.set(old);
			ASSEMBLER.set(oldAssembler);
		}
		return tar;
	}

	private void apply(Item item, Map<String, Object> data, Map<String, Object> src, Map<String, Object> tar) {
		ASSEMBLER.set(item.assembler);
		try {
			Object v = item.evaluator.eval(param, data, item.assembler);
			Aggregation g = item.aggregation;
			RunAt at = g == null ? null : g.runAt();
			// The aggregation's RunAt sets the order: BEFORE aggregates then converts, AFTER
			// converts then aggregates, WITHOUT only aggregates, and no aggregation only converts.
			if (at == RunAt.BEFORE_VALUE_CONVERT) {
				v = convert(item, g.calc(v, src));
			} else if (at == RunAt.AFTER_VALUE_CONVERT) {
				v = g.calc(convert(item, v), src);
			} else if (at == RunAt.WITHOUT_VALUE_CONVER) {
				v = g.calc(v, src);
			} else {
				v = convert(item, v);
			}
			// A null result leaves the target field unset unless the aggregation accepts null.
			if (v == null && (g == null || !g.acceptNull())) {
				return;
			}
			item.assembler.set(tar, v);
		} catch (IscBizException e) {
			throw new IscBizException("目标字段（" + item.tar + "）转换失败：" + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new IscBizException("目标字段（" + item.tar + "）转换失败：" + e, e);
		}
	}

	/**
	 * Synchronized on the mapping so concurrent translations build each item's rule once.
	 */
	private synchronized ValueConversionRule rule(Item item) {
		if (item.rule == null) {
			item.rule = ValueConversionRuleFactory.getRule(item.ruleCfg, param.getSourceConnection(), param.getTargetConnection());
		}
		return item.rule;
	}

	private Object convert(Item item, Object value) {
		if (item.ruleCfg == null || value == null) {
			return value;
		}
		return run(item.assembler, rule(item), value);
	}

	private static Object run(PropertyAssembler a, ValueConversionRule rule, Object value) {
		// Arrays are converted element by element, keeping null elements null; scalars are
		// converted in their string form.
		if (value instanceof Object[]) {
			Object[] src = (Object[]) value;
			Object[] r = new Object[src.length];
			for (int i = 0; i < src.length; i++) {
				r[i] = src[i] == null ? null : run(a, rule, src[i]);
			}
			return r;
		}
		return ValueConversionRuleFactory.run(a, rule, D.s(value));
	}

	/**
	 * 脚本中调用值转换规则
	 */
	public Object convert(Object value, ValueConversionRule rule) {
		if (value == null) {
			return null;
		}
		// Uses the assembler set by apply() on this thread, which is null outside a mapping.
		return run(ASSEMBLER.get(), rule, value);
	}

	/**
	 * 当前线程正在执行的字段映射
	 */
	public static DataCopyMapping get(ScriptContext ctx) {
		// The context is not consulted; only the thread's current translate counts, so a call
		// outside one throws.
		DataCopyMapping m = CURRENT.get();
		if (m == null) {
			throw new IscBizException("值转换规则只能在数据集成的字段映射中调用。");
		}
		return m;
	}
}
