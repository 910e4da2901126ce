/*
 * Finds the metadata schema records that a data copy's entry rows point to, so they can be
 * returned as indirect references. The static getIndirectRef loads the record named by parent and
 * builds two maps from property path to schema: one for its source metadata schema and one for its
 * target. Each map is built by walking REF and ENTRIES properties recursively. Each relevant
 * column value of the entry rows is then looked up in the matching map. The instance
 * getIndirectRef always returns null.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopyPreHandler implements PreHandler {
	
	
    @Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {
		return null;
	}



	/**
	 * parent is split on commas: index 0 is passed as the entity name and index 1 as the primary
	 * key, so "entity,42" loads record 42 of entity. A parent without a comma throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static List<DynamicObject> getIndirectRef(String parent, DynamicObjectCollection entries, String entityType) {
		String[] split = parent.split(",");
		DynamicObject meta = BusinessDataServiceHelper
				.loadSingle(split[1],
						split[0],
						"source_schema, target_schema");
        // Only source_schema and target_schema are selected, and their ids are read through the
        // _id suffix.
        Object source_schema_id = meta.get("source_schema_id");
        Object target_schema_id = meta.get("target_schema_id");
        Map<String, DynamicObject> srcRefMap = new HashMap<String, DynamicObject>(16);
        DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(source_schema_id, "isc_metadata_schema");
        // Keys are property paths such as item, or lines.item for a property nested under an
        // ENTRIES property.
        getRefMap(null, source_schema, srcRefMap);

        Map<String, DynamicObject> tarRefMap = new HashMap<String, DynamicObject>(16);
        DynamicObject target_schema = BusinessDataServiceHelper.loadSingle(target_schema_id, "isc_metadata_schema");
        getRefMap(null, target_schema, tarRefMap);
        
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		
		// The list follows row and property order and may hold the same schema more than once when
		// several values map to it.
		for (DynamicObject e : entries) {
			DataEntityPropertyCollection collection = e.getDataEntityType().getProperties();
			for (IDataEntityProperty prop : collection) {
				String name = prop.getName();
				String value = e.getString(prop);
				// 如果为空，则不进行处理
				if (null == value) {
					continue;
				}
				// Mapping rows resolve source columns against the source map and target columns
				// against the target map. Filter and sort rows use only the source map. Any other
				// entityType yields an empty list.
				if ("mapping_entries".equals(entityType)) {
					if ("mapping_src_column".equals(name)) {
						setRef(list, srcRefMap, value);
					} else if ("mapping_tar_column".equals(name)) {
						setRef(list, tarRefMap, value);
					}
				} else if ("filter_entries".equals(entityType)) {
					if ("filter_column".equals(name)) {
						setRef(list, srcRefMap, value);
					}
				} else if ("sort_entries".equals(entityType)) {
					if ("sort_field".equals(name)) {
						setRef(list, srcRefMap, value);
					}
				}
			}
		}
		return list;
	}

    /**
     * Adds the schema mapped to value, and skips values that match no REF property path.
     */
    private static void setRef(List<DynamicObject> list, Map<String, DynamicObject> refMap, String value) {
		DynamicObject ref = refMap.get(value);
		if (ref != null) {
			list.add(ref);
		}
	}

    /**
     * Fills map with every REF property path of metaSchema and recurses into ENTRIES properties,
     * using the current path as prefix. For example, an ENTRIES property lines whose schema has a
     * REF property item produces the key lines.item.
     */
    private static void getRefMap(String parent, DynamicObject metaSchema, Map<String, DynamicObject> map) {
        DynamicObjectCollection prop_entryentity = metaSchema.getDynamicObjectCollection("prop_entryentity");
        DynamicObject dynamicObject = null;
        for (DynamicObject prop : prop_entryentity) {
            String data_schema = prop.getString("data_schema");
            String data_type = prop.getString("data_type");
            String prop_name = prop.getString("prop_name");
            // Referenced schemas are looked up by number within the same group as metaSchema.
            QFilter qFilter = new QFilter("group", "=", metaSchema.get("group_id"));
            if (!"REF".equals(data_type) && !"ENTRIES".equals(data_type)) {
                continue;
            }
            qFilter.and("number", "=", data_schema);
            dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{qFilter});
            // Properties whose data_schema matches no schema in that group are skipped.
            if (dynamicObject == null) {
                continue;
            }
            String key = (parent == null) ? prop_name : (parent + '.' + prop_name);
            if ("REF".equals(data_type)) {
                map.put(key, dynamicObject);
            } else {
                getRefMap(key, dynamicObject, map);
            }
        }
    }
}
