/*
 * Builds OpenAPI body and response rows for an API based on an integration metadata schema.
 * makeBodyEntries loads the schema into the meta field and makeRespEntries reuses it, so the body
 * must be built first. Selected field names from "inputs" or "outputs" are gathered into a sorted
 * map and passed with the schema to IscApiUtil. Plain names map to 1, and dotted paths are split
 * into segments.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * @description <基于集成对象的OpenApi用entity>
 */
public class OpenApiFormIscMetaApi extends OpenApiVersion2Builder {
	/**
	 * Set by checkApiParam during makeBodyEntries. It stays null until then.
	 */
	private MetaDataSchema meta;

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		// 检查必要参数
		checkApiParam(api);

		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		inputEntries.clear();

		Map<String, Object> inputFields = getFields(api, "inputs", "input_field");
		// Input rows start at the root: parent id 0, level 1.
		IscApiUtil.addMeta2Input(inputEntries, meta, inputFields, 0, 1);
		return inputEntries;
	}

	/**
	 * 检查必要参数
	 *
	 * @param api {@link DynamicObject}
	 */
	private void checkApiParam(DynamicObject api) {
		DynamicObject metaData = api.getDynamicObject("metadata");
		if (metaData == null) {
			String number = api.getString("number");
			throw new IscBizException("发布编码为（" + number + "）的集成对象转API到开放平台失败，原因：集成对象转API没有关联【集成对象】。");
		}
		// Loads the schema by the id of the linked metadata record.
		meta = MetaDataSchema.getSchema(metaData.getLong("id"));
	}

	/**
	 * Depends on meta loaded by makeBodyEntries on this instance.
	 */
	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();

		Map<String, Object> outputFields = getFields(api, "outputs", "output_field");
		IscApiUtil.addMeta2Output(outputEntries, meta, outputFields);
		return outputEntries;
	}

	private Map<String, Object> getFields(DynamicObject api, String entryName, String fieldName) {
		DynamicObjectCollection inputs = api.getDynamicObjectCollection(entryName);
		// fields 包含path及叶子节点的映射
		Map<String, Object> fields = new TreeMap<>();

		for (DynamicObject input : inputs) {
			String name = input.getString(fieldName);
			if (name == null) {
				continue;
			}
			// 单层元数据
			if (name.indexOf('.') < 0) {
				// putIfAbsent keeps the first value when the same name appears again.
				fields.putIfAbsent(name, 1);
				continue;
			}
			// 多层元数据
			String[] names = name.split("\\.");
			IscApiUtil.addEntryProperty(fields, names);
		}
		return fields;
	}
}
