/*
 * Builds map-based metadata descriptions of platform entities for the connector, covering table
 * name, title, properties, actions and events. getRelatedMetas starts from a main entity, or one
 * sub-entity named "main.sub", and collects the entity names, their combo-field enums and a flex
 * structure marker. getEntityInfoList then turns each of those into a description through get,
 * EnumInfo.get or FlexInfo.get. get loads the entity from the metadata cache, then fills in
 * basics, properties (plus attachment panels for main entities), actions from getOperations, and
 * events derived from those actions. Operation types are mapped to action types through the static
 * actionTypes table, which is filled once at class load.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

public class EntityInfo {
	/**
	 * The name is either a main entity or "main.sub". Any Throwable, including Errors, becomes the
	 * placeholder map from handlerError instead of propagating.
	 */
	public static Map<String, Object> get(String name) {
		try {
			EntityType entityType = loadEntity(name);
			
			Map<String, Object> entityMap = new HashMap<>();
			
			setBasics(name, entityType, entityMap);
			
			entityMap.put("properties", getProperties(entityType));
			
			List<Map<String, Object>> actionList = getOperations(entityType);
			entityMap.put("actions", actionList);
			
			// Events are derived only after the action list is complete, so they reflect the
			// virtual _INSERT/_UPDATE entries that getEventsByActions then removes.
			entityMap.put("events", getEventsByActions(actionList));
			
			return entityMap;
		} catch (Throwable e) {
			return handlerError(name, e);
		}
	}

	/**
	 * Output order follows getRelatedMetas, and nothing is deduplicated. Each FLEX_PROPERTY pair
	 * produces its own FlexInfo.get call.
	 */
	public static List<Map<String, Object>> getEntityInfoList(String name) {
		List<Pair<String, MetaType>> relatedMetas = getRelatedMetas(name);
		List<Map<String,Object>> metaInfoList = new ArrayList<>(relatedMetas.size());
		for (Pair<String, MetaType> meta : relatedMetas) {
			if (meta.getB() == MetaType.ENTITY) {
				metaInfoList.add(get(meta.getA()));
			} else if (meta.getB() == MetaType.ENUM) {
				metaInfoList.add(EnumInfo.get(meta.getA()));
			} else if (meta.getB() == MetaType.STRUCT && FLEX_PROPERTIES.equals(meta.getA())){
				metaInfoList.add(FlexInfo.get(meta.getA()));
			}
		}
		return metaInfoList;
	}

	public static List<Pair<String, MetaType>> getRelatedMetas(String name) {
		List<Pair<String, MetaType>> entityList = new ArrayList<>();
		// Without a dot, every entity of the main type is walked, including the main entity
		// itself. For a main "a" with entry "e", this yields "a" and "a.e", each followed by its
		// enums and flex marker.
		int i = name.indexOf('.');
		if (i < 0) {
			MainEntityType main = EntityMetadataCache.getDataEntityType(name);
			for (EntityType entityType : main.getAllEntities().values()) {
				String fullName = entityType == main ? main.getName() : main.getName() + "." + entityType.getName();
				entityList.add(new Pair<>(fullName, MetaType.ENTITY));
				addRelateEnum(entityList, entityType, main);
				addRelateFlex(entityList, entityType);
			}
		} else {
			entityList.add(new Pair<String, MetaType>(name, MetaType.ENTITY));
			// Only the first dot splits the name, so "a.b.c" looks up sub-entity "b.c" in main
			// "a".
			MainEntityType main = EntityMetadataCache.getDataEntityType(name.substring(0, i));
			String subName = name.substring(i+1);
			EntityType entityType = main.getAllEntities().get(subName);
			if (entityType == null) {
				// Unlike loadEntity, a missing sub-entity here throws, and the exception reaches
				// the caller of getRelatedMetas.
				throw new IscBizException(main.getName() + "中不存在属性" + subName + ", 请修改后再操作。");
			}
			addRelateEnum(entityList, entityType, main);
			addRelateFlex(entityList, entityType);
		}
		return entityList;
	}

	/**
	 * One STRUCT pair is added per FlexProp, so an entity with two flex properties contributes two
	 * identical FLEX_PROPERTY pairs.
	 */
	private static void addRelateFlex(List<Pair<String, MetaType>> entityList, EntityType entityType) {
		for (IDataEntityProperty p : entityType.getProperties()) {
			if (p instanceof FlexProp) {
				entityList.add(new Pair<String,MetaType>(FLEX_PROPERTIES, MetaType.STRUCT));
			}
		}
	}

	/**
	 * Enum names are qualified with the main name, plus the sub-entity name when not on the main
	 * entity, e.g. "a.combo" or "a.e.combo". EnumInfo.get later splits at the last dot to recover
	 * the entity and the field.
	 */
	public static void addRelateEnum(List<Pair<String, MetaType>> entityList, EntityType entityType, MainEntityType main) {
		for (IDataEntityProperty p : entityType.getProperties()) {
			if (p instanceof ComboProp) {
				String name;
				if (entityType == main) {
					name = main.getName() + "." + p.getName();
				} else {
					name = main.getName() + "." + entityType.getName() + "." + p.getName();
				}
				entityList.add(new Pair<String, MetaType>(name, MetaType.ENUM));
			}
		}
	}

	private static List<Map<String, Object>> getEventsByActions(List<Map<String, Object>> actionList) {
		List<Map<String, Object>> events = new ArrayList<>(actionList.size());
		for (Map<String, Object> action : actionList) {
			// Matching is by the "name" key, which getOperations always sets through
			// String.valueOf, so the equals calls never see null.
			if (!action.get("name").equals(TableAction._INSERT.name()) && !action.get("name").equals(TableAction._UPDATE.name())) {
				events.add(action);
			}
		}
		return events;
	}

	/**
	 * A missing sub-entity yields null here. get then fails in setBasics, and its catch converts
	 * that into the error map.
	 */
	static EntityType loadEntity(String name) {
		int i = name.indexOf('.');
		if (i < 0) {
			return EntityMetadataCache.getDataEntityType(name);
		}
		
		MainEntityType entity = EntityMetadataCache.getDataEntityType(name.substring(0, i));
		
		String subname = name.substring(i + 1);
		return entity.getAllEntities().get(subname);
	}

	private static void setBasics(String name, EntityType entityType,
			Map<String, Object> entityMap) {
		// Example: alias "t_a" with route key "x" gives "T_A@X". The suffix is added only when D.s
		// returns non-null for the route key.
		String tableName = entityType.getAlias();
		String dbRouteKey = D.s(entityType.getDBRouteKey());
		if (dbRouteKey != null) {
			tableName += "@" + dbRouteKey;
		}
		entityMap.put("table_name", tableName.toUpperCase());
		entityMap.put("full_name", name);
		// Sub-entity names contain a dot and are replaced by their Hash.mur32 value, while
		// full_name keeps the readable form.
		entityMap.put("name", name.contains(".") ? Hash.mur32(name) : name);
		entityMap.put("type", "ENTITY");
		
		String title = getTitle(entityType);
		entityMap.put("title", title);
	}
	
	/**
	 * Walks up to the root type. A main entity gets its own display name, while a sub-entity gets
	 * "rootDisplay.subDisplay".
	 */
	static String getTitle(EntityType entityType) {
		IDataEntityType parent = entityType;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		
		String title;
		if (parent == entityType) {
			title = entityType.getDisplayName().toString();
		} else {
			title = parent.getDisplayName() + "." + entityType.getDisplayName();
		}
		return title;
	}

	/**
	 * Unlike setBasics, the name is kept as given here, even for a dotted sub-entity name.
	 */
	private static Map<String, Object> handlerError(String name, Throwable e) {
		Map<String, Object> entityMap = new HashMap<>();
		entityMap.put("full_name", name);
		entityMap.put("name", name);
		entityMap.put("type", "ENTITY");
		entityMap.put("title", "---deleted---");
		entityMap.put("error_stack", e);
		return entityMap;
	}

	private static final String ACTION_TYPE_UPDATE = "update";
	private static final String PROP_TYPE = "type";
	private static final String PROP_NAME = "name";
	private static final String PROP_LABEL = "label";
	private static final String PROP_INDEX = "index";
	private static final String FLEX_PROPERTIES = "FLEX_PROPERTY";

	private static List<Map<String,Object>> getProperties(IDataEntityType entityType) {
		DataEntityPropertyCollection props = entityType.getProperties();
		// For sub-entities the root name is prefixed, e.g. "a.e", and this qualified name is
		// passed to each setter's setSchema.
		String parentEntityName = entityType.getName();
		IDataEntityType parent = entityType;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		if (parent != entityType) {
			parentEntityName = parent.getName() + "." + parentEntityName;
		}

		List<Map<String, Object>> properties = new ArrayList<>();
		for (IDataEntityProperty prop : props) {
			String name = prop.getName();
			// A property "x_id" is dropped when its sibling "x" is a BasedataProp, as is the
			// multilanguagetext property.
			if (isBaseDataId(name, props) || "multilanguagetext".equals(prop.getName())) {
				continue;
			}
			// Only entry collections and properties with a non-null alias are described.
			if (prop instanceof EntryProp || D.s(prop.getAlias()) != null) {
				Map<String, Object> map = new HashMap<>(16);
				// The ordinal is zero-based, so the index is 1-based.
				map.put(PROP_INDEX, prop.getOrdinal() + 1);
				map.put(PROP_NAME, prop.getName());
				map.put("is_primary_key", Boolean.FALSE);
				map.put("is_nullable", Boolean.TRUE);
				map.put("data_schema", "");
				map.put("remark", "");
				map.put(PROP_LABEL, prop.getDisplayName() == null ? "" : prop.getDisplayName().getLocaleValue());
				// The setter chosen for the property type adds its type-dependent schema keys to
				// the same map.
				Setter setter = PropSetterFactory.createSetter(prop);
				setter.setSchema(map, parentEntityName, prop.getName());
				properties.add(map);
			}
		}

		List<Map<String, Object>> panels = getAttachmentPanel(entityType);
		properties.addAll(panels);
		return properties;
	}
	private static boolean isBaseDataId(String name, DataEntityPropertyCollection props) {
		// Example: "org_id" returns true when "org" is a BasedataProp. A name not ending in "_id"
		// is never looked up.
		return name.endsWith("_id") && props.get(name.substring(0, name.length()-3)) instanceof BasedataProp;
	}

	private static List<Map<String, Object>> getAttachmentPanel(IDataEntityType entityType) {
		// Attachment panels are only listed for main entities. Each panel key becomes an ENTRIES
		// property with the fixed index 100.
		if (!(entityType instanceof MainEntityType)) {
			return Collections.emptyList();
		}

		String entity = entityType.getName();
		List<String> keys = AttachmentUtil.getAttachmentPanelKeys(entity);
		if (CollectionUtils.isEmpty(keys)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> panels = new ArrayList<>(keys.size());
		for (String key : keys) {
			Map<String, Object> map = new HashMap<>();
			map.put(PROP_INDEX, 100);
			map.put(PROP_NAME, key);
			map.put("is_primary_key", Boolean.FALSE);
			map.put("is_nullable", Boolean.TRUE);
			map.put("data_schema", "bos_attachment");
			map.put("remark", "");
			map.put(PROP_LABEL, "附件面板");
			map.put("data_type", "ENTRIES");
			panels.add(map);
		}
		return panels;
	}

	/**
	 * Only main entities have actions, and operations whose type is missing from actionTypes are
	 * skipped. The index is the running 1-based position, which counts the virtual entries.
	 */
	static List<Map<String, Object>> getOperations(EntityType entityType) {
		if (!(entityType instanceof MainEntityType)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> actionList = new ArrayList<>();
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
		for (Map<String, Object> op : ops) {
			String type = actionTypes.get(D.s(op.get("type")));
			if (type == null) {
				continue;
			}
			Map<String, Object> tempMap = new HashMap<>();
			tempMap.put(PROP_INDEX, actionList.size() + 1);
			tempMap.put(PROP_NAME, String.valueOf(op.get("key")));
			tempMap.put(PROP_TYPE, type);

			// The operation's "name" is read as a locale-keyed map, and the zh_CN text is used as
			// the label.
			Map<?,?> name = (Map<?, ?>) op.get("name");
			tempMap.put(PROP_LABEL, name.get("zh_CN"));
			actionList.add(tempMap);
			// The virtual insert/update actions follow save immediately. For operations [save,
			// submit], the indices are save 1, _INSERT 2, _UPDATE 3 and submit 4. The label is
			// changed after adding, which still takes effect because the list holds the same map.
			if (String.valueOf(op.get("key")).equals("save")) {
				addVirtualActions(actionList);
				tempMap.put(PROP_LABEL, name.get("zh_CN") + "(新增+修改)");
			}
		}
		return actionList;
	}

	private static void addVirtualActions(List<Map<String, Object>> actionList) {
		Map<String, Object> insertAction = new HashMap<>();
		insertAction.put(PROP_INDEX, actionList.size() + 1);
		insertAction.put(PROP_NAME, TableAction._INSERT.name());
		insertAction.put(PROP_TYPE, TableAction._INSERT.name());
		insertAction.put(PROP_LABEL, "新增");
		actionList.add(insertAction);

		Map<String, Object> updateAction = new HashMap<>();
		updateAction.put(PROP_INDEX, actionList.size() + 1);
		updateAction.put(PROP_NAME, TableAction._UPDATE.name());
		updateAction.put(PROP_TYPE, TableAction._UPDATE.name());
		updateAction.put(PROP_LABEL, "修改");
		actionList.add(updateAction);
	}

	/**
	 * Maps an operation type id to one of the action types "save", "delete", "insert" or "update".
	 */
	private static final Map<String, String> actionTypes = new HashMap<>();
	private static Log logger = LogFactory.getLog(EntityInfo.class);
	static {
		actionTypes.put("save", "save");
		actionTypes.put("submit", ACTION_TYPE_UPDATE);
		actionTypes.put("unsubmit", ACTION_TYPE_UPDATE);
		actionTypes.put("audit", ACTION_TYPE_UPDATE);
		actionTypes.put("unaudit", ACTION_TYPE_UPDATE);
		actionTypes.put("delete", "delete");
		actionTypes.put("enable", ACTION_TYPE_UPDATE);
		actionTypes.put("disable", ACTION_TYPE_UPDATE);
		actionTypes.put("invalid", ACTION_TYPE_UPDATE);
		actionTypes.put("valid", ACTION_TYPE_UPDATE);
		actionTypes.put("donothing", ACTION_TYPE_UPDATE);
		actionTypes.put("scmcgenlotnum", ACTION_TYPE_UPDATE);
		actionTypes.put("scmcgensnnum", ACTION_TYPE_UPDATE);
		actionTypes.put("runscript", ACTION_TYPE_UPDATE);
		actionTypes.put("assign", ACTION_TYPE_UPDATE);
		actionTypes.put("unassign", ACTION_TYPE_UPDATE);
		actionTypes.put("statusconvert", ACTION_TYPE_UPDATE);
		actionTypes.put("parametersave", ACTION_TYPE_UPDATE);
		actionTypes.put("reset", ACTION_TYPE_UPDATE);
		actionTypes.put("cooperation", ACTION_TYPE_UPDATE);
		actionTypes.put("tracevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("generatevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("deletevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("closeinit", ACTION_TYPE_UPDATE);
		actionTypes.put("anticloseinit", ACTION_TYPE_UPDATE);
		actionTypes.put("closeperiod", ACTION_TYPE_UPDATE);
		actionTypes.put("anticloseperiod", ACTION_TYPE_UPDATE);
		actionTypes.put("fi_archive", ACTION_TYPE_UPDATE);
		actionTypes.put("refi_archive", ACTION_TYPE_UPDATE);
		actionTypes.put("assigntask", ACTION_TYPE_UPDATE);
		actionTypes.put("generatefincard", ACTION_TYPE_UPDATE);
		actionTypes.put("deletefincard", ACTION_TYPE_UPDATE);
		actionTypes.put("reciprocal_writeoff", ACTION_TYPE_UPDATE);
		actionTypes.put("checkstatus", ACTION_TYPE_UPDATE);
		actionTypes.put("dataupgrade", ACTION_TYPE_UPDATE);
		actionTypes.put("datacollect", ACTION_TYPE_UPDATE);
		actionTypes.put(TableAction._INSERT.name(), "insert");
		actionTypes.put(TableAction._UPDATE.name(), ACTION_TYPE_UPDATE);

		actionTypes.put("pushandsave", "update");

		// register remaining generic entity operations as updates
		try {
			Set<String> ops = OperationTypeCache.loadAll().getOpTypes().stream().map(OperationType::getId).collect(Collectors.toSet());
			for (String op : ops) {
				// Explicit entries above take precedence because only missing ids are added. If
				// loading fails, only a warning is logged, so class initialisation still completes
				// with the explicit table.
				if (!actionTypes.containsKey(op) && OperationTypeCache.isEntityOperation(op)) {
					actionTypes.put(op, "update");
				}
			}
		} catch (Exception e) {
			logger.warn("获取通用操作列表失败", e);
		}
	}
}
