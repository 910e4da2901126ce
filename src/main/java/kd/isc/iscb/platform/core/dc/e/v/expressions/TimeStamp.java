/*
 * Turns a relative expression such as #{now-3day} into a java.sql.Timestamp that many days, hours
 * or minutes before the current clock.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.sql.Timestamp;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 计算一个时间戳
 * 
 *
 */
public class TimeStamp implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return parseTimeStamp(expr);
	}

	// the amount starts after a 6-character prefix, e.g. #{now-3day}
	private Object parseTimeStamp(String expr) {
		// The unit is found by suffix, checked in the order day, hour, minute. The trimmed number
		// before it is parsed as a long, so #{now-3day} gives now minus 3 × 86,400,000 ms.
		if (expr.endsWith("day}")) {
			int i = expr.indexOf("day}");
			// A negative amount moves forward in time: #{now--2day} parses "-2" and gives now plus
			// two days.
			long days = Long.parseLong(expr.substring(6, i).trim());
			return new Timestamp(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000);
		}
		if (expr.endsWith("hour}")) {
			int i = expr.indexOf("hour}");
			long hours = Long.parseLong(expr.substring(6, i).trim());
			return new Timestamp(System.currentTimeMillis() - hours * 60 * 60 * 1000);
		}
		if (expr.endsWith("minute}")) {
			int i = expr.indexOf("minute}");
			long mins = Long.parseLong(expr.substring(6, i).trim());
			return new Timestamp(System.currentTimeMillis() - mins * 60 * 1000);
		}

		// Any other unit, or no unit at all, throws.
		throw new IllegalArgumentException(expr);
	}}
