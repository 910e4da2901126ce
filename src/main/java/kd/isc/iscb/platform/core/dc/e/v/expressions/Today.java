/*
 * Returns today's date as a yyyy-MM-dd string in the JVM default time zone and ignores every
 * argument.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 当前日期
 * 
 *
 */
public class Today implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		// The formatter is created on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

}
