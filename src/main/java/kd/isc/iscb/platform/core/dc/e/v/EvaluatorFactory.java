/*
 * Picks an Evaluator for a property from its name and an optional fixed value, using the fixed
 * value's delimiters to decide.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class EvaluatorFactory {
	
	/**
	 * Used when neither a property nor a fixed value is given; it yields null with level -1 and
	 * empty text.
	 */
	public static final Evaluator NULL = new Evaluator() {
		
		@Override
		public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
			return null;
		}
		
		@Override
		public boolean runOnSource() {
			return false;
		}
		
		@Override
		public int level() {
			return -1;
		}
		
		@Override
		public String toString() {
			return "";
		}
	};

	public static Evaluator get(String property, String fixed_value, PropertyAssembler a) {
		if (fixed_value == null) {
			return (property == null) ? NULL : new PropertyEvaluator(property);
		} else if (fixed_value.startsWith("#{") && fixed_value.endsWith("}")) {
			return new NewExprEvaluator(fixed_value, a);
		} else if (fixed_value.startsWith("${") && fixed_value.endsWith("}")) {
			return new AnalysisEvaluator(fixed_value);
		} else if (fixed_value.startsWith("<%") && fixed_value.endsWith("%>")) {
			return new ScriptEvaluator(fixed_value, a);
		} else {
			return new ConstEvaluator(fixed_value);
		}
	}
}
