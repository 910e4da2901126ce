/*
 * Builds OpenAPI body and response parameter rows for an API from its "inputs" and "outputs" entry
 * rows. The public static getInputSchema and getOutputSchema convert each row into an IscApiParam
 * field with required false and no sub-schema. addInput and addOutput then write those fields
 * depth-first, with a parent id and a level. Because the fields built here carry no sub-schema,
 * every row ends up at level 1 under parent 0, and every body row has must "0".
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.dt.D;

public class OpenApiFormIscMServiceApi extends OpenApiVersion2Builder {
	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		inputEntries.clear();

		IscApiParam inputSchema = getInputSchema(api);
		addInput(0, inputEntries, inputSchema, 1);
		return inputEntries;
	}

	/**
	 * Field order follows the row order of "inputs". The data type is passed through unchanged and
	 * later mapped by OpenApiField.
	 */
	public static IscApiParam getInputSchema(DynamicObject api) {
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		List<IscApiParam.Field> fields = new ArrayList<>(inputs.size());

		for (DynamicObject input : inputs) {
			String name = input.getString("input_field");
			String dataType = input.getString("input_data_type");
			String title = input.getString("input_description");
			boolean isArray = isArray(dataType);
			fields.add(new IscApiParam.Field(name, dataType, title, isArray, false, null));
		}

		return new IscApiParam(fields);
	}

	private static boolean isArray(String dataType) {
		// Only the exact names ENTRIES or ARRAY mark a field as multi-valued. A null type gives
		// false.
		return "ENTRIES".equals(dataType) || "ARRAY".equals(dataType);
	}

	/**
	 * Writes each field's row and then its sub-schema's rows, using the new id as the parent and
	 * level+1. A null schema ends the recursion.
	 */
	private void addInput(long parentId, DynamicObjectCollection inputEntries, IscApiParam inputSchema, int level) {
		if (inputSchema != null) {
			List<IscApiParam.Field> fields = inputSchema.getFields();

			for (IscApiParam.Field field : fields) {
				DynamicObject inputEntry = inputEntries.addNew();
				long id = IscApiUtil.getId();
				inputEntry.set("id", id);
				inputEntry.set("paramname", field.getName());
				inputEntry.set("bodyparamdes", field.getTitle());
				DataType openApiFieldType = OpenApiField.structTypeToOpenApiType(field.getDataType());
				Object object = openApiFieldType.defaultValue();
				// The "-" placeholder is kept as is. Other defaults are stored as JSON text.
				inputEntry.set("example", "-".equals(object) ? "-" : JSON.toJSONString(object));
				inputEntry.set("paramtype", openApiFieldType.type());
				inputEntry.set("is_req_mul_value", field.isArray());
				// Fields from getInputSchema are never required, so this writes "0" for them.
				inputEntry.set("must", field.isRequired() ? "1" : "0");
				inputEntry.set("pid", parentId);
				// The level is stored as text here, starting at "1" for root rows.
				inputEntry.set("body_level", D.s(level));
				addInput(id, inputEntries, field.getSchema(), level + 1);
			}
		}
	}

	/**
	 * Rebuilds the response rows in place from the API's "outputs" entries, all rooted at parent
	 * 0, level 1.
	 */
	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();

		IscApiParam outputSchema = getOutputSchema(api);
		addOutput(0, outputEntries, outputSchema, 1);
		return outputEntries;
	}

	public static IscApiParam getOutputSchema(DynamicObject api) {
		DynamicObjectCollection outputs = api.getDynamicObjectCollection("outputs");
		List<IscApiParam.Field> fields = new ArrayList<>(outputs.size());

		for (DynamicObject output : outputs) {
			String name = output.getString("output_field");
			String dataType = output.getString("output_data_type");
			String title = output.getString("output_description");
			boolean isArray = isArray(dataType);
			fields.add(new IscApiParam.Field(name, dataType, title, isArray, false, null));
		}

		return new IscApiParam(fields);
	}

	/**
	 * The same depth-first walk as addInput, but it writes response columns and has no "must"
	 * flag.
	 */
	private void addOutput(long parentId, DynamicObjectCollection outputEntries, IscApiParam outputSchema, int level) {
		if (outputSchema != null) {
			List<IscApiParam.Field> fields = outputSchema.getFields();

			for (IscApiParam.Field field : fields) {
				DynamicObject outputEntry = outputEntries.addNew();
				long id = IscApiUtil.getId();
				outputEntry.set("id", id);
				outputEntry.set("respparamname", field.getName());
				outputEntry.set("respdes", field.getTitle());
				DataType openApiType = OpenApiField.structTypeToOpenApiType(field.getDataType());
				Object object = openApiType.defaultValue();
				outputEntry.set("respparamtype", openApiType.type());
				outputEntry.set("respexample", "-".equals(object) ? "-" : JSON.toJSONString(object));
				outputEntry.set("is_resp_mul_value", field.isArray());
				outputEntry.set("pid", parentId);
				outputEntry.set("resp_level", D.s(level));
				addOutput(id, outputEntries, field.getSchema(), level + 1);
			}
		}
	}
}
