/*
 * Builds body and response parameter rows for a script API from the input and output schemas that
 * IscApicUtil derives from the api. Fields may carry nested schemas, which are written
 * depth-first: each child row follows its parent with the parent's id as pid and the level
 * increased by one. Field type names are mapped through IscFieldType to OpenAPI data types, and
 * row ids come from IDService.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.dt.D;

public class OpenApiFromIscScriptApi extends OpenApiVersion2Builder {
	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection bodyEntries = svc.getDynamicObjectCollection("bodyentryentity");
		bodyEntries.clear();
		IscApiParam inputSchema = IscApicUtil.getInputSchema(api);

		// The root fields start at parent 0, level 1.
		addBodyEntry(0, bodyEntries, inputSchema, 1);
		return bodyEntries;
	}

	private void addBodyEntry(long parentId, DynamicObjectCollection bodyEntries, IscApiParam inputSchema, int level) {
		// A null schema, either at the top or for a leaf field, adds nothing and ends that branch.
		if (inputSchema == null) {
			return;
		}
		List<IscApiParam.Field> fields = inputSchema.getFields();
		for (IscApiParam.Field field : fields) {
			DynamicObject bodyEntry = bodyEntries.addNew();
			// The id is generated before recursing so that the children can reference it as their
			// pid.
			long id = IDService.get().genLongId();
			bodyEntry.set("id", id);
			bodyEntry.set("paramname", field.getName());
			bodyEntry.set("bodyparamdes", field.getTitle());
			// Maps the field's type name to an IscFieldType, then to its OpenAPI type. That type
			// supplies both the example and the type column.
			DataType openApiFieldType = IscFieldType.getIscTypeByTypeName(field.getDataType()).getOpenApiFieldType();
			Object object = openApiFieldType.defaultValue();
			bodyEntry.set("example", "-".equals(object) ? "-" : JSON.toJSONString(object));
			bodyEntry.set("paramtype", openApiFieldType.type());
			bodyEntry.set("is_req_mul_value", field.isArray());
			// Unlike the service API builder, the required flag comes from the script field
			// itself.
			bodyEntry.set("must", field.isRequired() ? "1" : "0");
			bodyEntry.set("pid", parentId);
			bodyEntry.set("body_level", D.s(level));
			// Recursing here, inside the loop, places each field's sub-rows right after it and
			// before its next sibling.
			addBodyEntry(id, bodyEntries, field.getSchema(), level + 1);
		}
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection respEntries = svc.getDynamicObjectCollection("respentryentity");
		respEntries.clear();
		IscApiParam outputSchema = IscApicUtil.getOutputSchema(api);

		addRespEntry(0, respEntries, outputSchema, 1);
		return respEntries;
	}

	/**
	 * Mirrors addBodyEntry for response columns, without a "must" flag.
	 */
	private void addRespEntry(long parentId, DynamicObjectCollection respEntries, IscApiParam outputSchema, int level) {
		if (outputSchema == null) {
			return;
		}
		List<IscApiParam.Field> fields = outputSchema.getFields();
		for (IscApiParam.Field field : fields) {
			DynamicObject respEntry = respEntries.addNew();
			long id = IDService.get().genLongId();
			respEntry.set("id", id);
			respEntry.set("respparamname", field.getName());
			respEntry.set("respdes", field.getTitle());
			IscFieldType outputDataType = IscFieldType.getIscTypeByTypeName(field.getDataType());
			DataType openApiType = outputDataType.getOpenApiFieldType();
			Object object = openApiType.defaultValue();
			respEntry.set("respparamtype", openApiType.type());
			// The "-" placeholder is stored unquoted. Other defaults are stored as JSON text.
			respEntry.set("respexample", "-".equals(object) ? "-" : JSON.toJSONString(object));
			respEntry.set("is_resp_mul_value", field.isArray());
			respEntry.set("pid", parentId);
			respEntry.set("resp_level", D.s(level));
			addRespEntry(id, respEntries, field.getSchema(), level + 1);
		}
	}
}
