/*
 * Turns any object into JSON text. DynamicObject values and arrays of them go through
 * SerializationUtils, and everything else goes through fastjson; subclasses only supply
 * getTargetClass.
 */
package kd.isc.iscb.platform.core.fn.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.isc.iscb.util.misc.Json;

public abstract class AbstractSerializer implements Json.Serializer {

	public final String toJson(Object o) {
		if (o instanceof DynamicObject || o instanceof DynamicObject[]) {
			return SerializationUtils.toJsonString(o);
		}
		// With these fastjson options, dates are written as formatted strings, BigDecimal values
		// are written without exponent notation, and null-valued map entries are kept rather than
		// dropped.
		return JSON.toJSONString(o, //
				SerializerFeature.WriteDateUseDateFormat, //
				SerializerFeature.WriteBigDecimalAsPlain, //
				SerializerFeature.WriteMapNullValue //
		);
	}
}
