/*
 * Builds the OpenAPI request-body and response parameter rows for an API published from a released
 * service flow, using the flow's input and output variables. makeBodyEntries validates the API,
 * loads the flow into the flow field and writes one row per simple variable, or a STRUCT row
 * followed by its schema properties for metadata-schema variables. ENTRIES properties recurse into
 * their nested schema, one level deeper each time. makeRespEntries reads the same flow field, so
 * the body must be built first on the same instance. The response gets fixed top-level "id" and
 * "output" rows, and every output variable is placed under "output".
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * @description <服务流转API的OpenApi用entity>
 */
public class OpenApiFormIscFlowApi extends OpenApiVersion2Builder {
	/**
	 * 集成流程
	 */
	private Flow flow;

	/**
	 * Validates the API and loads the flow, then refills the service's body collection in place
	 * and returns that same collection.
	 */
	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		// 检查必要参数
		checkApiParam(api);

		DynamicObjectCollection bodyEntries = svc.getDynamicObjectCollection("bodyentryentity");
		// Clears earlier rows so that rebuilding the same service does not duplicate parameters.
		bodyEntries.clear();

		addInputParam(bodyEntries);
		return bodyEntries;
	}

	/**
	 * 检查必要参数
	 *
	 * @param api {@link DynamicObject}
	 */
	private void checkApiParam(DynamicObject api) {
		DynamicObject serviceFlow = api.getDynamicObject("service_flow");
		// Without a linked service flow no parameters can be derived, so the build stops with an
		// error naming the publish number.
		if (serviceFlow == null) {
			String number = api.getString("number");
			throw new IscBizException("发布编码为（" + number + "）的集成对象转API到开放平台失败，原因：集成对象转API没有关联【集成对象】。");
		}

		// Resolves the released flow id from service_flow_id. The flow it loads is kept in the
		// field for both the body and the response builds.
		long flowId = ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id"));

		flow = ServiceFlowParser.getFlow(flowId);
	}

	/**
	 * 输入参数
	 *
	 * @param inputEntries {@link DynamicObjectCollection}
	 */
	private void addInputParam(DynamicObjectCollection inputEntries) {
		// input
		List<? extends Variable> inputVariables = flow.getInputVariables();
		// Each input variable becomes a top-level row or subtree, in the order returned by
		// getInputVariables.
		for (Variable variable : inputVariables) {
			parseInputVariable(inputEntries, variable);
		}
	}

	private void parseInputVariable(DynamicObjectCollection inputEntries, Variable variable) {
		// The "define" attribute carries the category that selects the layout, plus the type: a
		// field type for simple values, or a schema id for metadata schemas.
		Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
		String category = D.s(varDefine.get("category"));
		// Input variables sit at the root: level 1 with parent id 0.
		int level = 1;
		if ("isc_metadata_schema".equalsIgnoreCase(category)) {
			addSchema2Input(inputEntries, varDefine, level);
			return;
		}
		if ("isc_type_simple_value".equalsIgnoreCase(category)) {
			OpenApiField openApiField = new OpenApiField(varDefine, D.s(varDefine.get("type")));
			IscApiUtil.addInputField(inputEntries, 0, IscApiUtil.getId(), level, openApiField);
			return;
		}
		// Any other category aborts the whole body build. The message names the category and the
		// variable.
		throw new IscBizException("不支持的变量类别：" + category + "(" + variable.getName() + ")");
	}

	private void addSchema2Input(DynamicObjectCollection inputEntries, Map<String, Object> varDefine, int level) {
		// The id is generated before the row is added so that the schema properties can use it as
		// their parent id.
		long id = IscApiUtil.getId();
		OpenApiField openApiField = new OpenApiField(varDefine, "STRUCT");
		IscApiUtil.addInputField(inputEntries, 0, id, level, openApiField);
		DynamicObject metaSchema = MetaDataSchema.get(D.l(varDefine.get("type")));
		DynamicObjectCollection propList = metaSchema.getDynamicObjectCollection("prop_entryentity");
		// Properties go one level below the STRUCT row. For example, a variable at level 1 puts
		// its properties at level 2 and the properties of an ENTRIES property at level 3.
		addProp2Input(inputEntries, metaSchema, propList, id, level + 1);
	}

	private void addProp2Input(DynamicObjectCollection inputEntries, DynamicObject metaSchema, DynamicObjectCollection propList, long parentId, int level) {
		for (DynamicObject prop : propList) {
			long id = IscApiUtil.getId();
			OpenApiField openApiField = new OpenApiField(prop, "prop_name", "prop_label", "data_type");
			IscApiUtil.addInputField(inputEntries, parentId, id, level, openApiField);
			// For an ENTRIES property, the nested schema is found in the same metaSchema by the
			// property's data_schema. Its properties are then added under this property's row.
			if (isEntries(prop.getString("data_type"))) {
				DynamicObject entries = JsonSampleUtil.findMetaByDataSchema(metaSchema, prop.getString("data_schema"));
				DynamicObjectCollection entryList = entries.getDynamicObjectCollection("prop_entryentity");
				addProp2Input(inputEntries, metaSchema, entryList, id, level + 1);
			}
		}
	}

	private boolean isEntries(String type) {
		// Uses a prefix match, so any type beginning with ENTRIES counts. A null type returns
		// false.
		return (type != null) && type.startsWith("ENTRIES");
	}

	/**
	 * Uses the flow field set by makeBodyEntries. If that has not run on this instance, the field
	 * is still null and reading output variables throws.
	 */
	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();
		addOutputParam(outputEntries);
		return outputEntries;
	}

	private void addOutputParam(DynamicObjectCollection outputEntries) {
		int level = 1;
		// Two fixed root rows come first: the flow instance id and the "output" STRUCT. The
		// "output" id is kept as the parent for every output variable.
		addBaseInfo(outputEntries, "id", "long", "流程实例id", IscApiUtil.getId(), level);
		long id = IscApiUtil.getId();
		addBaseInfo(outputEntries, "output", "STRUCT", "输出参数", id, level);

		List<? extends Variable> outputVariables = flow.getOutputVariables();
		for (Variable variable : outputVariables) {
			parseOutputVariable(outputEntries, level, id, variable);
		}
	}

	/**
	 * 输出变量挂在output节点下，层级比output节点多一层
	 *
	 * @param outputEntries {@link DynamicObjectCollection}
	 * @param level         parent level
	 * @param id            parent id
	 * @param variable      {@link Variable}
	 */
	private void parseOutputVariable(DynamicObjectCollection outputEntries, int level, long id, Variable variable) {
		Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
		String category = D.s(varDefine.get("category"));

		if ("isc_metadata_schema".equalsIgnoreCase(category)) {
			addSchema2Output(outputEntries, level, id, varDefine);
			return;
		}
		if ("isc_type_simple_value".equalsIgnoreCase(category)) {
			OpenApiField openApiField = new OpenApiField(varDefine, D.s(varDefine.get("type")));
			// Simple output variables sit one level under "output", which means level 2.
			IscApiUtil.addOutputField(outputEntries, id, IscApiUtil.getId(), level + 1, openApiField);
			return;
		}
		throw new IscBizException("不支持的变量类别：" + category + "(" + variable.getName() + ")");
	}

	/**
	 * A schema variable's STRUCT row goes at level+1 (2) and its properties at level+2 (3). Deeper
	 * ENTRIES properties continue at 4, 5 and so on.
	 */
	private void addSchema2Output(DynamicObjectCollection outputEntries, int level, long parentId, Map<String, Object> varDefine) {
		long id = IscApiUtil.getId();
		OpenApiField openApiField = new OpenApiField(varDefine, "STRUCT");
		IscApiUtil.addOutputField(outputEntries, parentId, id, level + 1, openApiField);
		DynamicObject metaSchema = MetaDataSchema.get(D.l(varDefine.get("type")));
		DynamicObjectCollection propList = metaSchema.getDynamicObjectCollection("prop_entryentity");
		addProp2Output(outputEntries, metaSchema, propList, id, level + 2);
	}

	/**
	 * Mirrors addProp2Input but writes response rows. The parameter named inputEntries actually
	 * holds the response collection.
	 */
	private void addProp2Output(DynamicObjectCollection inputEntries, DynamicObject metaSchema, DynamicObjectCollection propList, long parentId, int level) {
		for (DynamicObject prop : propList) {
			long id = IscApiUtil.getId();
			OpenApiField openApiField = new OpenApiField(prop, "prop_name", "prop_label", "data_type");
			IscApiUtil.addOutputField(inputEntries, parentId, id, level, openApiField);
			if (isEntries(prop.getString("data_type"))) {
				DynamicObject entries = JsonSampleUtil.findMetaByDataSchema(metaSchema, prop.getString("data_schema"));
				DynamicObjectCollection entryList = entries.getDynamicObjectCollection("prop_entryentity");
				addProp2Output(inputEntries, metaSchema, entryList, id, level + 1);
			}
		}
	}

	/**
	 * Writes one root response row directly (pid 0, single-valued), without going through
	 * IscApiUtil.
	 */
	private void addBaseInfo(DynamicObjectCollection outputEntries, String name, String type, String title, long id, int level) {
		DynamicObject outputEntry = outputEntries.addNew();
		outputEntry.set("id", id);
		outputEntry.set("respparamname", name);
		outputEntry.set("respdes", title);

		DataType openApiType = OpenApiField.structTypeToOpenApiType(type);
		Object object = openApiType.defaultValue();
		outputEntry.set("respparamtype", openApiType.type());
		// The "-" placeholder is stored as is. Any other default is stored as its JSON text,
		// because serializing "-" itself would add quotes.
		outputEntry.set("respexample", "-".equals(object) ? "-" : JSON.toJSONString(object));
		outputEntry.set("is_resp_mul_value", Boolean.FALSE);
		outputEntry.set("pid", 0);
		outputEntry.set("resp_level", level);
	}
}
