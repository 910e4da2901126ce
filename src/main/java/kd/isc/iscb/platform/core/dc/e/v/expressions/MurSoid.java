/*
 * Expression yielding Hash.mur64 of the soid from ParamUtil.getSoid. The soid is turned into a
 * string with D.s and encoded as UTF-8 bytes before hashing.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.expressions.util.ParamUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class MurSoid implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		return Hash.mur64(D.s(ParamUtil.getSoid(param, data)).getBytes(D.UTF_8));
	}

}
