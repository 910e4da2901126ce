/*
 * Turns an aggregation expression string into an Aggregation. get wraps every parsed result so
 * that toString gives back the expression text, while parse chooses an implementation from the
 * text's form. Chains joined by "::" become a CompositeAggregation whose parts are each built
 * again through get. Simple helpers are wrapped in AggregationAdapter, which handles null input
 * and maps nested arrays element by element. Others, such as Locator, If, Split or ZeroAsNull, are
 * returned as they are and handle nulls and arrays themselves.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.a.AdjustLevel;
import kd.isc.iscb.platform.core.dc.e.v.a.Avg;
import kd.isc.iscb.platform.core.dc.e.v.a.Count;
import kd.isc.iscb.platform.core.dc.e.v.a.DateParser;
import kd.isc.iscb.platform.core.dc.e.v.a.DecimalParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Decode;
import kd.isc.iscb.platform.core.dc.e.v.a.DefaultValue;
import kd.isc.iscb.platform.core.dc.e.v.a.Encode;
import kd.isc.iscb.platform.core.dc.e.v.a.If;
import kd.isc.iscb.platform.core.dc.e.v.a.Indexer;
import kd.isc.iscb.platform.core.dc.e.v.a.IntegerParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Join;
import kd.isc.iscb.platform.core.dc.e.v.a.Locator;
import kd.isc.iscb.platform.core.dc.e.v.a.LongParser;
import kd.isc.iscb.platform.core.dc.e.v.a.NullIf;
import kd.isc.iscb.platform.core.dc.e.v.a.RepeatOnEntry;
import kd.isc.iscb.platform.core.dc.e.v.a.Rtrim;
import kd.isc.iscb.platform.core.dc.e.v.a.Split;
import kd.isc.iscb.platform.core.dc.e.v.a.StringParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Sum;
import kd.isc.iscb.platform.core.dc.e.v.a.ToEasID;
import kd.isc.iscb.platform.core.dc.e.v.a.ToLongID;
import kd.isc.iscb.platform.core.dc.e.v.a.ToMd5I64;
import kd.isc.iscb.platform.core.dc.e.v.a.ZeroAsNull;

public class AggregationFactory {

	/**
	 * A null expression yields null rather than an aggregation, so callers must handle a missing
	 * step.
	 */
	public static Aggregation get(String property, String aggr) {
		if (aggr == null) {
			return null;
		}
		Aggregation impl = parse(property, aggr);
		return new AggregationWrapper(aggr, impl);
	}

	private static Aggregation parse(String property, String aggr) {
		// Chains are checked before every other form, so "int::sum" is split into "int" and "sum"
		// before any single-step form could match; each part is wrapped separately by get.
		if (aggr.contains("::")) {
			String[] array = aggr.split("::");
			Aggregation[] list = new Aggregation[array.length];
			for (int i = 0; i < list.length; i++) {
				list[i] = get(property, array[i]);
			}
			return new CompositeAggregation(list);
		} else if (aggr.startsWith("[") && aggr.endsWith("]")) {
			// Bracketed text that contains '=' becomes a Locator, and bracketed text without it
			// becomes an index lookup.
			if (aggr.indexOf('=') >= 0) {
				return new Locator(property, aggr);
			} else {
				return new AggregationAdapter(new Indexer(aggr));
			}
		} else if (aggr.startsWith("repeat_on(")) {
			return new RepeatOnEntry(property, aggr);
		} else if (aggr.startsWith("if(")) {
			return new If(property, aggr);
		} else if (aggr.startsWith("null_if(")) {
			return new NullIf(property, aggr);
		} else if ("sum".equals(aggr)) {
			return new AggregationAdapter(new Sum());
		} else if ("avg".equals(aggr)) {
			return new AggregationAdapter(new Avg());
		} else if ("count".equals(aggr)) {
			return new AggregationAdapter(new Count());
		} else if ("string".equals(aggr)) {
			return new AggregationAdapter(new StringParser());
		} else if ("int".equals(aggr)) {
			return new AggregationAdapter(new IntegerParser());
		} else if ("long".equals(aggr)) {
			return new AggregationAdapter(new LongParser());
		} else if ("decimal".equals(aggr)) {
			return new AggregationAdapter(new DecimalParser());
		} else if (aggr.startsWith("date(") || aggr.equals("date")) {
			return new AggregationAdapter(new DateParser(aggr));
		} else if (aggr.startsWith("split(")) {
			return new Split(aggr);
		} else if (aggr.startsWith("rtrim(")) {
			return new Rtrim(aggr);
		} else if (aggr.startsWith("join(")) {
			return new AggregationAdapter(new Join(aggr));
		} else if (aggr.startsWith("to_eas_id(")) {
			return new AggregationAdapter(new ToEasID(aggr, property));
		} else if (aggr.equals("to_long_id")) {
			return new AggregationAdapter(new ToLongID());
		} else if (aggr.equals("md5i64")) {
			return new AggregationAdapter(new ToMd5I64());
		} else if (aggr.equals("level(+)") || aggr.equals("level(-)")) {
			return new AdjustLevel(aggr);
		} else if (aggr.startsWith("default(")) {
			return new AggregationAdapter(new DefaultValue(aggr));
		} else if (aggr.equals("encode")) {
			return new AggregationAdapter(new Encode());
		} else if (aggr.equals("decode")) {
			return new AggregationAdapter(new Decode());
		} else if (aggr.equals("zero_as_null")) {
			return new ZeroAsNull(property);
		} else {
			// Unknown expressions fail here, when the aggregation is built, rather than later when
			// calc runs.
			throw new UnsupportedOperationException("不支持 - " + aggr);
		}
	}

	/**
	 * Runs its parts in order, passing each part's result on as the next part's input.
	 */
	private static class CompositeAggregation implements Aggregation {

		private Aggregation[] list;
		private RunAt run_at;

		public CompositeAggregation(Aggregation[] list) {
			this.list = list;
			this.run_at = calcRunAt(list);
		}

		/**
		 * ORs the phase codes of all parts. Parts that all run at 1 give 1, but mixing 1 and 2
		 * gives 3, which is WITHOUT_VALUE_CONVER. An empty part list leaves 0, which valueOf
		 * rejects.
		 */
		private RunAt calcRunAt(Aggregation[] list) {
			int run_at = 0;
			for (Aggregation a : list) {
				run_at = run_at | a.runAt().getValue();
			}
			return RunAt.valueOf(run_at);
		}

		@Override
		public RunAt runAt() {
			return run_at;
		}

		@Override
		public boolean acceptNull() {
			// True if any part accepts null, so the whole chain is still called on null input
			// whenever one of its parts can use it.
			for (Aggregation a : list) {
				if (a.acceptNull()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			for (Aggregation a : list) {
				// A null value skips each part that rejects null, but the loop goes on. For
				// example, with part A rejecting null and part B accepting it, a null input skips
				// A and still runs B.
				if (value != null || a.acceptNull()) {
					value = a.calc(value, src);
				}
			}
			return value;
		}
	}

	/**
	 * Delegates every call to impl; it exists so that toString shows the original expression text.
	 */
	private static class AggregationWrapper implements Aggregation {

		private String expr;
		private Aggregation impl;

		private AggregationWrapper(String expr, Aggregation impl) {
			this.expr = expr;
			this.impl = impl;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			return impl.calc(value, src);
		}

		@Override
		public boolean acceptNull() {
			return impl.acceptNull();
		}

		@Override
		public RunAt runAt() {
			return impl.runAt();
		}

		@Override
		public String toString() {
			return expr;
		}
	}

	private static class AggregationAdapter implements Aggregation {

		private Aggregation a;

		public AggregationAdapter(Aggregation a) {
			this.a = a;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			// Null reaches the helper only when the helper accepts null; otherwise null is
			// returned without calling it.
			if (value == null) {
				if (acceptNull()) {
					return a.calc(null, src);
				} else {
					return null;
				}
			} else if (value instanceof Object[]) {
				Object[] list = (Object[]) value;
				// An array whose first element is itself an array is treated as nested rows and
				// handled recursively, so [[1,2],[3]] calls the helper with [1,2] and then with
				// [3]. Empty arrays and flat arrays go to the helper whole.
				if (list.length > 0 && list[0] instanceof Object[]) {
					Object[] result = new Object[list.length];
					for (int i = 0; i < list.length; i++) {
						result[i] = calc(list[i], src);
					}
					return result;
				}
			}
			return a.calc(value, src);
		}

		@Override
		public RunAt runAt() {
			return a.runAt();
		}

		@Override
		public boolean acceptNull() {
			return a.acceptNull();
		}
	}
}
