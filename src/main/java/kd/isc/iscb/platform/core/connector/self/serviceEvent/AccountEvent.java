/*
 * Describes one accounting event, looked up by its number in the ai_eventclass configuration, as
 * connector metadata, and saves event data through a remote service. getServiceInfo loads the
 * configuration, and getMetaSchema turns it into a list of schema maps: the SERVICE entry first,
 * then the data STRUCT, then one STRUCT per entry-type field. Schemas link to each other by name:
 * a field's data_schema is the Hash.mur32 of the target struct's full name, which is also that
 * struct's name. invokeEvent posts the caller's parameters to the ai save operation.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class AccountEvent implements ServiceEvent {
	/**
	 * Scheme prefix of the service full name; ServiceEventFactory checks for it with "://"
	 * appended.
	 */
	public static final String PROTOCOL = "account_event";
	private String number;
	private static final String META_NUMBER = "ai_eventclass";
	/**
	 * Maps configured field types to connector data types, so a type missing here yields a null
	 * data_type. It is filled once in the static block and only read after that.
	 */
	private static Map<String, Object> dataTypeMapping = new HashMap<String, Object>();
	private static final String REMARKS = "详情请查看菜单：财务云-会计事件库-会计事件管理-事件模型";
	/**
	 * Stored as result_jst_tag. On success it returns the id of the first row in data with type
	 * SAVE; otherwise it throws with the raw result appended.
	 */
	private static final String RESULT_SCRIPT = "//此脚本由连接器自动生成，严禁修改\n"
			+ "var res = String.ParseJson($result);\n" + "if(res.success){\n"
			+ "  return {\"id\":res.data[0].id,\"type\":\"SAVE\"};\n" + "}\n" + "else{\n"
			+ "  throw \"返回结果和错误原因：\"+$result;\n" + "}";

	static {
		dataTypeMapping.put("txt", "string");
		dataTypeMapping.put("number", "string");
		dataTypeMapping.put("date", "datetime");
		dataTypeMapping.put("basedata", "string");
		// Entry fields map to ENTRIES, and their rows get their own STRUCT from getRefMetaSchema.
		dataTypeMapping.put("entry", "ENTRIES");
		dataTypeMapping.put("boolean", "boolean");
		dataTypeMapping.put("assistant", "string");
	}

	public AccountEvent(String number) {
		this.number = number;
	}

	@Override
	public List<Map<String, Object>> getServiceInfo() {
		QFilter qFilter = new QFilter("number", "=", number);
		// Loads the header fields and both entry levels in one query, because the schema builders
		// read fieldentryentity and its nested entryentity without loading again.
		String prop = "id, name,"
				+ "fieldentryentity.fieldname,fieldentryentity.fieldalias,fieldentryentity.fieldtype,fieldentryentity.ismustinput,"
				+ "entryentity.entryfieldname,entryentity.entryfieldalias,entryentity.entryfieldtype,entryentity.entryismustinput";
		DynamicObject[] list = BusinessDataServiceHelper.load(META_NUMBER, prop, new QFilter[] { qFilter });
		// Exactly one configuration must match the number; no match and duplicate matches each
		// raise a business exception.
		if (list.length == 1) {
			return getMetaSchema(list[0]);
		} else if (list.length == 0) {
			throw new IscBizException("编码为【" + number + "】的会计事件没有配置。" + REMARKS);
		} else {
			throw new IscBizException("编码为【" + number + "】的会计事件有重复配置。" + REMARKS);
		}
	}

	private List<Map<String, Object>> getMetaSchema(DynamicObject obj) {
		String fullname = PROTOCOL + "://" + number;
		Map<String, Object> metaInfo = new HashMap<>();
		metaInfo.put("type", MetaType.SERVICE.name());
		metaInfo.put("full_name", fullname);
		metaInfo.put("name", Hash.mur32(new Object[] { fullname }));
		metaInfo.put("title", "会计事件/" + obj.getString("name"));
		metaInfo.put("remark", REMARKS);
		metaInfo.put("result_jst_tag", RESULT_SCRIPT);
		metaInfo.put("result_jst", "//默认转换结果");
		// getCommonField is called twice, so params and properties get separate lists and maps.
		metaInfo.put("params", getCommonField(obj));
		metaInfo.put("properties", getCommonField(obj));
		List<Map<String, Object>> metaSchemaList = new ArrayList<>();
		metaSchemaList.add(metaInfo);
		// The list order is the service entry, then the data struct, then any entry structs in
		// field order.
		metaSchemaList.add(getDataMetaSchema(obj));
		metaSchemaList.addAll(getRefMetaSchema(obj));
		return metaSchemaList;
	}

	private List<Map<String, Object>> getCommonField(DynamicObject obj) {
		List<Map<String, Object>> properties = new ArrayList<>();
		properties.add(createFixProp("eventclass", "会计事件类型编码", "string", ""));
		properties.add(createFixProp("number", "会计事件编码", "string", ""));
		properties.add(createFixProp("org", "核算组织编码", "string", ""));
		properties.add(createFixProp("sourcesys", "来源系统", "string", ""));
		properties.add(createFixProp("paging", "是否分页", "string", ""));
		String fullname = getDataFullname();
		// Links the data field to the data STRUCT, because both hash getDataFullname(), e.g.
		// account_event.E01.data for number E01.
		properties.add(createFixProp("data", "会计事件数据", MetaType.STRUCT.name(), Hash.mur32(new Object[] { fullname })));
		return properties;
	}

	private String getDataFullname() {
		return PROTOCOL + "." + number + ".data";
	}

	private Map<String, Object> createFixProp(String name, String label, String dataType, String dataSchema) {
		Map<String, Object> prop = new HashMap<>();
		prop.put("name", name);
		prop.put("label", label);
		prop.put("data_type", dataType);
		prop.put("is_nullable", false);
		// Only a null schema leaves out the data_schema key.
		if (dataSchema != null) {
			prop.put("data_schema", dataSchema);
		}
		return prop;
	}

	private Map<String, Object> getDataMetaSchema(DynamicObject obj) {
		String fullname = getDataFullname();
		Map<String, Object> metaInfo = new HashMap<>();
		metaInfo.put("type", MetaType.STRUCT.name());
		metaInfo.put("full_name", fullname);
		metaInfo.put("name", Hash.mur32(new Object[] { fullname }));
		metaInfo.put("title", "会计事件." + obj.getString("name") + ".数据结构");
		metaInfo.put("properties", getDataProperties(obj));
		return metaInfo;
	}

	private List<Map<String, Object>> getDataProperties(DynamicObject obj) {
		DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
		List<Map<String, Object>> properties = new ArrayList<>(fieldentryentity.size());
		for (DynamicObject entry : fieldentryentity) {
			Map<String, Object> prop = new HashMap<>();
			prop.put("name", entry.getString("fieldname"));
			prop.put("label", entry.getString("fieldalias"));
			prop.put("data_type", dataTypeMapping.get(entry.getString("fieldtype")));
			// ismustinput is inverted, so a required field gets is_nullable false.
			prop.put("is_nullable", !entry.getBoolean("ismustinput"));
			// Only entry fields point to a nested struct, using the same hash that
			// getRefMetaSchema gives that struct as its name.
			if ("entry".equals(entry.getString("fieldtype"))) {
				prop.put("data_schema", Hash.mur32(new Object[] { getRefFullname(entry.getString("fieldname")) }));
			}
			properties.add(prop);
		}

		return properties;
	}

	private List<Map<String, Object>> getRefMetaSchema(DynamicObject obj) {
		DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
		List<Map<String, Object>> metaInfoList = new ArrayList<>(fieldentryentity.size());
		for (DynamicObject entry : fieldentryentity) {
			// Adds one STRUCT per entry field, in field order. Other field types add nothing, so
			// the list may be empty.
			if ("entry".equals(entry.getString("fieldtype"))) {
				Map<String, Object> metaInfo = new HashMap<>();
				// For number E01 and field items this gives account_event.E01.items.
				String fullname = getRefFullname(entry.getString("fieldname"));
				metaInfo.put("type", MetaType.STRUCT.name());
				metaInfo.put("full_name", fullname);
				metaInfo.put("name", Hash.mur32(new Object[] { fullname }));
				metaInfo.put("title", "会计事件." + obj.getString("name") + "." + entry.getString("fieldalias"));
				metaInfo.put("properties", getRefProperties(entry));
				metaInfoList.add(metaInfo);
			}
		}
		return metaInfoList;
	}

	private String getRefFullname(String entryName) {
		return PROTOCOL + "." + number + "." + entryName;
	}

	private List<Map<String, Object>> getRefProperties(DynamicObject entry) {
		DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
		List<Map<String, Object>> properties = new ArrayList<>(entryentity.size());
		// Maps each nested row with the same type table as top-level fields. Nested rows get no
		// data_schema, so entries nest only one level.
		for (DynamicObject sonentry : entryentity) {
			if ("entry".equals(entry.getString("fieldtype"))) {
				Map<String, Object> prop = new HashMap<>();
				prop.put("name", sonentry.getString("entryfieldname"));
				prop.put("label", sonentry.getString("entryfieldalias"));
				prop.put("data_type", dataTypeMapping.get(sonentry.getString("entryfieldtype")));
				prop.put("is_nullable", !sonentry.getBoolean("entryismustinput"));
				properties.add(prop);
			}
		}
		return properties;
	}

	@Override
	public Object invokeEvent(Map<String, Object> params) {
		List<Map<String, Object>> datas = new ArrayList<>();
		// The caller's map is sent as the single row of datas, serialized as {"datas":[params]}.
		datas.add(params);
		Map<String, Object> requestObject = new HashMap<>();
		requestObject.put("datas", datas);
		// Calls save on the ai app's OperationWebApi for the ai_event form and returns the raw
		// response to the caller.
		Object response = DispatchServiceHelper.invokeBOSService("ai", "OperationWebApi", "save",
				new Object[] { "ai_event", JSON.toJSONString(requestObject) });
		return response;
	}
}
