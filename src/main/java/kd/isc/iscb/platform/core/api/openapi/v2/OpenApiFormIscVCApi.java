/*
 * Describes a value-conversion API with fixed parameters and ignores the api record. The body gets
 * one optional root parameter "value", and the response gets one root field "data". Both are of
 * type ANY, single-valued, and use ANY's default as their example.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;

/**
 * @description <值转换API的OpenApi用entity>
 */
public class OpenApiFormIscVCApi extends OpenApiVersion2Builder {
	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		inputEntries.clear();

		// Only this one row is written after clearing, so the body always has exactly one
		// parameter.
		DynamicObject inputEntry = inputEntries.addNew();
		inputEntry.set("id", IscApiUtil.getId());
		inputEntry.set("paramname", "value");
		inputEntry.set("bodyparamdes", "源单值");
		DataType any = DataType.ANY;
		// Unlike the other builders, there is no "-" placeholder check; the default value is
		// always serialized to JSON.
		inputEntry.set("example", JSON.toJSONString(any.defaultValue()));
		inputEntry.set("paramtype", any.type());
		inputEntry.set("is_req_mul_value", Boolean.FALSE);
		inputEntry.set("must", "0");
		// A pid of 0 with level "1" marks a root row.
		inputEntry.set("pid", 0L);
		inputEntry.set("body_level", "1");

		return inputEntries;
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();

		// The response likewise has exactly one root row, "data".
		DynamicObject outputEntry = outputEntries.addNew();
		outputEntry.set("id", IscApiUtil.getId());
		outputEntry.set("respparamname", "data");
		outputEntry.set("respdes", "转换结果");
		DataType any = DataType.ANY;
		outputEntry.set("respparamtype", any.type());
		outputEntry.set("respexample", JSON.toJSONString(any.defaultValue()));
		outputEntry.set("is_resp_mul_value", Boolean.FALSE);
		outputEntry.set("pid", 0L);
		outputEntry.set("resp_level", "1");

		return outputEntries;
	}
}
