/*
 * Computes a value from both the input row and the output map being built.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

public interface EvaluatorOnOutput {

	public Object eval(Map<String, Object> input, Map<String,Object> output);
	
}
