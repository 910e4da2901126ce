/*
 * Returns its fixed text for every row, ignoring the transformer, the data and the assembler;
 * runOnSource is true and level is 1.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class ConstEvaluator implements Evaluator {

	private String text;

	public ConstEvaluator(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler assembler) {
		return text;
	}

	@Override
	public boolean runOnSource() {
		return true;
	}

	@Override
	public int level() {
		return 1;
	}

}
