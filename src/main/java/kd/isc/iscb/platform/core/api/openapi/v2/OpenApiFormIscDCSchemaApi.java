/*
 * Builds the body and response parameter tables used to publish an integration scheme as an
 * open-platform API. makeBodyEntries first validates the API record and caches the scheme, its
 * source object and its target object in instance fields. makeRespEntries reads those fields, so
 * for PULL and TRANSFER it needs makeBodyEntries to have run first on the same instance. EXECUTE
 * and PULL take inputs from the scheme's parameter entries, and PUSH and TRANSFER take them from
 * the source object's fields. EXECUTE and PUSH get a fixed result list as output, while PULL and
 * TRANSFER get the target object's fields.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成方案转换API的发布处理器
 */
public class OpenApiFormIscDCSchemaApi extends OpenApiVersion2Builder {

	// 集成方案转换
	private DynamicObject dataCopy;
	// 源对象
	private DynamicObject sourceMeta;
	// 目标对象
	private DynamicObject targetSchema;

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		this.checkApiParam(api);

		// The existing rows are cleared so that republishing rebuilds the table instead of
		// appending to it.
		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		inputEntries.clear();

		String type = api.getString("type");
		// A null type makes the switch throw NullPointerException; any other unlisted value
		// reaches default.
		switch (type) {
		case "EXECUTE":
		case "PULL":
			DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
			IscApiUtil.addParam2Input(inputEntries, params);
			break;
		case "PUSH":
		case "TRANSFER":
			MetaDataSchema metaData = MetaDataSchema.getSchema(sourceMeta.getLong("id"));
			Map<String, Object> srcFields = IscApiUtil.getInputFields(dataCopy);
			IscApiUtil.addInput(inputEntries, metaData, srcFields);
			break;
		default:
			throw new IscBizException("不支持的集成方案转API的类型：" + type);
		}
		return inputEntries;
	}

	/**
	 * Fails fast with a message naming the API number. dataCopy is replaced by the copy loaded by
	 * id through DataCopySchema, and the source and target objects are read from that loaded copy.
	 */
	private void checkApiParam(DynamicObject api) {
		String number = api.getString("number");

		// 检查一：必须关联集成方案
		dataCopy = api.getDynamicObject("schema");
		if (dataCopy == null) {
			throw new IscBizException("发布编码为（" + number + "）的集成方案转API到开放平台失败，原因：集成方案转API没有关联【集成方案】。");
		}
		dataCopy = DataCopySchema.get(dataCopy.getLong("id"));

		// 检查二：必须有源对象
		this.sourceMeta = dataCopy.getDynamicObject("source_schema");
		if (sourceMeta == null) {
			throw new IscBizException("发布编码为（" + number + "）的集成方案转API到开放平台失败，原因：集成方案转API关联的集成方案没有关联的【源对象】。");
		}

		// 检查三：必须有目标对象
		this.targetSchema = dataCopy.getDynamicObject("target_schema");
		if (targetSchema == null) {
			throw new IscBizException("发布编码为（" + number + "）的集成方案转API到开放平台失败，原因：集成方案转API关联的集成方案没有关联的【目标对象】。");
		}
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();

		String type = api.getString("type");
		// EXECUTE and PUSH return the fixed per-record result fields, while PULL and TRANSFER
		// describe the target object's fields.
		switch (type) {
		case "EXECUTE":
		case "PUSH":
			this.addOutput(outputEntries);
			break;
		case "PULL":
		case "TRANSFER":

			MetaDataSchema targetMeta = MetaDataSchema.getSchema(targetSchema.getLong("id"));
			Map<String, Object> tarFields = IscApiUtil.getOutputFields(dataCopy);
			IscApiUtil.addMeta2Output(outputEntries, targetMeta, tarFields);
			break;
		default:
			throw new IscBizException("不支持的集成方案转API的类型:" + type);
		}
		return outputEntries;
	}

	/**
	 * Adds five top-level String fields, each with the literal example given here.
	 */
	private void addOutput(DynamicObjectCollection outputEntries) {
		this.addResultField(outputEntries, "id", "主键", "1");
		this.addResultField(outputEntries, "type", "操作类型", "UPDATE");
		this.addResultField(outputEntries, "srcId", "源单id", "1");
		this.addResultField(outputEntries, "tarId", "目标单id", "1");
		this.addResultField(outputEntries, "errorMessage", "错误信息", "fail");
	}

	/**
	 * Each result field is a top-level row with parent id 0 and level 1, and gets a fresh id from
	 * IscApiUtil.
	 */
	private void addResultField(DynamicObjectCollection outputEntries, String name, String title, String example) {
		OpenApiField field = new OpenApiField(name, title, example);
		IscApiUtil.addOutputField(outputEntries, 0L, IscApiUtil.getId(), 1, field);
	}
}
