/*
 * Expression that yields a Timestamp some number of days, hours or minutes before the execution's
 * createtime. The count is read from character 17 up to the unit suffix, so it must start right
 * after a 17-character prefix.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class CreateTimeStamp implements Expression {

	@Override
	@SuppressWarnings("unchecked")
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		// Needs an execution record with a createtime; its milliseconds are the base that gets
		// offset.
		Date createdate = param.getExecution().getDate("createtime");
		return parseCreateTimeStamp(expr, createdate.getTime());
	}
	
	private Object parseCreateTimeStamp(String expr, long time){
		if(expr.endsWith("day}")) {
			int suffixIdx = expr.indexOf("day}");
			long days = Long.parseLong(expr.substring(17, suffixIdx));
			// A count of 2 subtracts 2*24*60*60*1000 = 172800000 ms. A negative count moves the
			// time forward instead.
			return new Timestamp(time - days * 24 * 60 * 60 * 1000);
		}else if(expr.endsWith("hour}")){
			int suffixIdx = expr.indexOf("hour}");
			long hours = Long.parseLong(expr.substring(17, suffixIdx));
			return new Timestamp(time - hours * 60 * 60 * 1000);
		}else if(expr.endsWith("minute}")){
			int suffixIdx = expr.indexOf("minute}");
			long mins = Long.parseLong(expr.substring(17, suffixIdx));
			return new Timestamp(time - mins * 60 * 1000);
		}else {
			// Any other suffix is rejected, with the whole expression as the message.
			throw new IllegalArgumentException(expr);
		}
	}

}
