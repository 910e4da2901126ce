/*
 * Builds field lists for a data copy schema. prepareRequires and prepareTargetFields turn mapping
 * and filter entries into a nested map in which a dotted path a.b.c becomes {a:{b:{c:1}}} through
 * addEntryProperty, with 1 marking a leaf. toPlainRequires checks that map against entity metadata
 * with filterRequires and flattens the accepted entries into a comma-separated list of full field
 * paths. getSelectedFields collects the column bindings needed for one table alias, and
 * checkRelations throws a configuration message when a related table ends up with no fields.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SQLUtil {

      private static final String FIXED_VALUE = "fixed_value";
      private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
      private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
      private static final String FILTER_COLUMN = "filter_column";
      private static final String FILTER_ENTRIES = "filter_entries";
      private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
      private static final String MAPPING_ENTRIES = "mapping_entries";

      /**
       * 收集 schema 对象中，其 字段映射 和 筛选条件 涉及到的字段，用来获取取数字段清单
       * 
       * @param dataCopySchema
       * @return
       */
      public static Map<String, Object> prepareRequires(DynamicObject dataCopySchema) {
            // TreeMap keeps the keys sorted; values are either the leaf marker 1 or nested maps
            // built from dotted paths.
            Map<String, Object> requires = new TreeMap<String, Object>();

            for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
                  String src = D.s(obj.get(MAPPING_SRC_COLUMN));
                  if (src == null) {
                        continue;
                  }
                  if (src.indexOf('.') < 0) {
                        // putIfAbsent stops a plain name from overwriting a nested map that an
                        // earlier dotted path built, and addEntryProperty replaces a leaf marker
                        // with a map, so for "a.b" and "a" in either order the result is a:{b:1}.
                        requires.putIfAbsent(src, 1);
                  } else {
                        String[] path = src.split("\\.");
                        addEntryProperty(requires, path);
                  }
            }

            for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(FILTER_ENTRIES)) {
                  String filter_column = D.s(obj.get(FILTER_COLUMN));
                  if (filter_column != null) {
                        // Filter columns are stored as plain names only, even if they contain a
                        // dot.
                        requires.putIfAbsent(filter_column, 1);
                  }
            }

            // 处理关联关系 -- 仅当本地关联时才进行处理
            // 问题：
            // 1、关联关系中的右侧字段，如 billno，可能在 字段映射 和 筛选条件 配置中并没有使用到；
            // 2、关联关系中用到的字段，在处理时，是在所有字段取回后执行的，也就是关联取数。

            // 结论：
            // 将 master_ref_field 加入到 requires 需取字段中；
            // 将 relation_alias 从 requires 需取字段中删除。
            long sourceObjectId = dataCopySchema.getLong("source_schema_id");
            // The source metadata record decides whether relation fields need adjusting.
            DynamicObject srcObject = BusinessDataServiceHelper.loadSingle(sourceObjectId, ENTITY_ISC_METADATA_SCHEMA);

            if (srcObject.getString("type").equals("ENTITY")) {
                  handleEntityRequires(dataCopySchema, requires);
            }

            // The flag is stored as an extra $-prefixed key next to the field names.
            if (dataCopySchema.getBoolean("supports_file_copy")) {
                  requires.put("$supports_file_copy", Boolean.TRUE);
            }
            return requires;
      }

      /**
       * 收集 schema 对象中，字段映射配置中，目标端涉及到的 末端字段
       * 
       * @param dataCopySchema
       * @return
       */
      public static Map<String, Object> prepareTargetFields(DynamicObject dataCopySchema) {
            // Entries without a target, or with neither a source column nor a fixed value, are
            // skipped; a fixed value alone is enough for a target field to count.
            Map<String, Object> target = new TreeMap<String, Object>();

            for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
                  String tar = D.s(obj.get(MAPPING_TAR_COLUMN));
                  String src = D.s(obj.get(MAPPING_SRC_COLUMN));
                  String fixedValue = D.s(obj.get(FIXED_VALUE));
                  if (tar == null || (src == null && fixedValue == null)) {
                        continue;
                  }
                  if (tar.indexOf('.') < 0) {
                        // Uses put, so a later plain name replaces a nested map already built for
                        // the same key.
                        target.put(tar, 1);
                  } else {
                        String[] path = tar.split("\\.");
                        addEntryProperty(target, path);
                  }
            }

            return target;
      }

      private static void handleEntityRequires(DynamicObject dataCopySchema, Map<String, Object> requires) {
            DynamicObjectCollection mappings = dataCopySchema.getDynamicObjectCollection("relation_mapping");
            for (int i = 0; i < mappings.size(); i++) {
                  DynamicObject mapping = (DynamicObject) mappings.get(i);
                  long masterTable = mapping.getLong("master_table_id");
                  // Only relations whose master table is the source schema itself are handled; 0
                  // means no master table is set.
                  if (masterTable == 0 || masterTable != dataCopySchema.getLong("source_schema_id")) {
                        continue;

                  }

                  // The row number in the message is 1-based.
                  if (StringUtil.isEmpty(mapping.getString("relation_alias"))) {
                        throw new IllegalArgumentException(
                                    "关系映射分录中的第" + (i + 1) + "行未设置关系别名，请检查方案配置!");
                  }

                  requires.put(mapping.getString("master_ref_field"), 1);
                  requires.remove(mapping.getString("relation_alias"));
            }
      }

      /**
       * Walks every segment except the last, creating a HashMap wherever the value is missing or
       * not a map, then puts 1 for the last segment and returns the innermost map; for a
       * one-segment path the loop is skipped and the key goes straight into requires.
       */
      @SuppressWarnings("unchecked")
      public static Map<String, Object> addEntryProperty(Map<String, Object> requires, String[] path) {
            // a.fbasedata.field1
            // requires = {a: { fbasedata: { field1:1 }}}
            Map<String, Object> entry = requires;
            int last = path.length - 1;
            for (int i = 0; i < last; i++) {
                  String name = path[i]; // 拿到属性名
                  Object child = entry.get(name);
                  if (!(child instanceof Map)) {
                        child = new HashMap<String, Object>();
                        entry.put(name, child);
                  }
                  entry = (Map<String, Object>) child;
            }
            entry.put(path[path.length - 1], 1);
            return entry;
      }

      /**
       * 生成字段的集合，该集合为字段映射配置 中，源端字段 对应 表的所有字段名称的集合
       * 
       * @param table 源端表
       * @param alias 表别名
       * @param param 取数同步配置信息
       * @return
       */
      public static Set<String> getSelectedFields(Schema table, String alias, DataCopyProvider param) {
            // 返回集合 fieldSet 中的字段是字段映射配置中，所有 源端字段 对应的 table 中的 字段名称
            Set<String> fieldSet = new HashSet<String>();

            // 主键字段 add 进 fieldSet
            String pk = table.getPrimaryKeyName();
            // The primary key binding is added first, so it is selected even when no mapping uses
            // it.
            if (pk != null) {
                  fieldSet.add(table.getField(pk).getBinding());
            }

            // 以下循环，将数据集成方案对象 dataCopySchema 中 源_目标 字段分录中的 源端字段 对应
            // 的 table 中的 字段名称 add 进 fieldSet
            DataCopyProvider provider = param;
            DynamicObject schema = provider.getSchema();
            DynamicObjectCollection mappings = schema.getDynamicObjectCollection(MAPPING_ENTRIES);
            for (DynamicObject mapping : mappings) {
                  String src = D.s(mapping.get(SQLUtil.MAPPING_SRC_COLUMN));
                  // Matches entries prefixed by the alias, e.g. alias t1 keeps "t1.fnumber" as
                  // fnumber and maps it to its binding, while "t1.fbase.name" has a dot left after
                  // the first one and is skipped.
                  if (src != null && src.startsWith(alias + ".")) {
                        // 根据 alias 筛选字段映射配置中当前要同步的表，然后拿到其中的 源端字段
                        String field = src.substring(src.indexOf('.') + 1);
                        if (!field.contains(".")) { // 如果是基础资料的子字段，则跳过
                              fieldSet.add(table.getField(field).getBinding());
                        }
                  }

            }
            return fieldSet;
      }

      /**
       * 关联表没有任何取数字段时，抛出配置错误提示
       * 
       * @param param
       * @param fieldSet
       * @param aliasName
       * @param relationType
       * @param tips
       */
      public static void checkRelations(DataCopyProvider param, Set<String> fieldSet, String aliasName,
                  String relationType, String tips) {
            // Any selected field means the relation is usable, so no lookup is done.
            if (fieldSet.size() > 0) {
                  return;
            }

            String number = "";
            String name = "";

            DataCopyProvider provider = param;
            DynamicObject schema = provider.getSchema();
            DynamicObjectCollection relations = schema.getDynamicObjectCollection("relation_mapping");
            // The last relation matching both alias and type supplies the name and number; with no
            // match both stay empty in the message.
            for (DynamicObject relation : relations) {

                  String alias = D.s(relation.get("relation_alias"));
                  String relation_type = relation.getString("relation_type");
                  if (alias != null && alias.equals(aliasName) && relationType.equals(relation_type)) {
                        DynamicObject data_table = relation.getDynamicObject("data_table");
                        if (data_table != null) {
                              number = data_table.getString("number");
                              name = data_table.getString("name");
                        }
                  }
            }

            // A remark built from the source connection's config is merged into the message
            // through compositeNewMessage.
            DynamicObject cfg = param.getSourceConnection().getConfig();
            String remark = ConnectionWrapper.generateDbLinkRemark(cfg);
            String errorMsg1 = tips + "表 " + name + "（" + number
                        + "）取数失败，请排查是否存在以下问题: 集成方案“源对象字段”中未配置" + tips + "表取值字段，且"
                        + tips + "表主键为空。\n注：如果不需要这个" + tips + "表，请从“高级设置->关系映射”分录中删除："
                        + name + "。";
            String errorMsg2 = ConnectionWrapper.compositeNewMessage(errorMsg1, remark);
            throw new IscBizException(errorMsg2);
      }

      /**
       * 把 requires 转换为以逗号相连的字符串（比如：BillStatus,Number,BillDate,Customer）
       * 
       * @param requires
       */
      public static String toPlainRequires(String entity, String parent, Map<String, Object> requires) {
            Map<String, Object> dbRequires = new HashMap<>();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);

            // Only the entries that filterRequires puts into dbRequires reach the flattening step.
            filterRequires(dataEntityType, dbRequires, requires);

            Set<String> set = innerPlainRequires(dataEntityType, parent, dbRequires);
            return StringUtil.join(set, ",");
      }

      public static void filterRequires(IDataEntityType dataEntityType,
                  Map<String, Object> dbRequires, Map<String, Object> requires) {

            DataEntityPropertyCollection properties = dataEntityType.getProperties();

            // Keys with no matching property, or whose property has no alias and is not an entry
            // with an aliased row type, are dropped without error.
            for (String name : requires.keySet()) {
                  IDataEntityProperty property = properties.get(name);
                  if (property != null
                              && (isEntryProp(property) || D.s(property.getAlias()) != null)) {
                        try {
                            // The type-specific setter decides how the name is written into
                            // dbRequires; any failure is rethrown naming the field and carrying
                            // the cascaded cause message.
                            Setter setter = PropSetterFactory.createSetter(property);
                            setter.setRequiresMap(name, dbRequires, requires);
                        } catch (Exception e) {
                            String text = "字段“" + name + "”的取数设置不符合要求，原因："
                        	        + StringUtil.getCascadeMessage(e);
                            throw new IscBizException(text, e);
                        }
                  }
            }
      }

      /**
       * An entry qualifies only when its row type has a non-empty alias.
       */
      private static boolean isEntryProp(IDataEntityProperty property) {
            
            return property instanceof EntryProp
                        && D.s(((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias()) != null;
      }

      @SuppressWarnings("unchecked")
      private static Set<String> innerPlainRequires(DynamicObjectType entityType, String parent,
                  Map<String, Object> requires) {
            // A HashSet collapses duplicate paths, so the order of the joined output is not fixed.
            Set<String> set = new HashSet<String>();
            for (Map.Entry<String, Object> entry : requires.entrySet()) {
                  String field = entry.getKey();

                  // At the top level parent is whatever toPlainRequires was given; inside an
                  // entry, e.g. parent entry and field qty, the path is entry.qty.
                  String fullField = parent == null ? field : parent + "." + field;
                  Object value = entry.getValue();

                  DynamicProperty property = entityType.getProperty(field);
                  // Unknown properties and FlexProp properties produce no fields; multi-select
                  // basedata adds fixed subfields instead of recursing.
                  if (property == null) {
                        continue;
                  } else if (property instanceof MulBasedataProp) { // 多选基础资料
                        setMulBaseDataRequires(property, set, fullField, value);
                        continue;
                  } else if (property instanceof FlexProp) {
                        // 单据属性（辅助属性）
                        continue;
                  }
                  // Multilingual text is always emitted as one field, even when a nested map was
                  // requested for it.
                  if (value instanceof Map && !(property instanceof MuliLangTextProp)) {
                        Map<String, Object> childRequires = (Map<String, Object>) value;

                        // Adds id to every nested request in place, so each child object is
                        // selected together with its id.
                        childRequires.put("id", 1);

                        DynamicObjectType type = null;

                        if (property instanceof EntryProp) {
                              type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof BasedataProp) {
                              String name = ((BasedataProp) property).getDynamicComplexPropertyType().getName();
                              type = MetadataServiceHelper.getDataEntityType(name);
                        } else {
                              // Other complex properties resolve their children against the
                              // current entity type.
                              type = entityType;
                        }

                        set.addAll(innerPlainRequires(type, fullField, childRequires));
                  } else {
                        set.add(fullField);
                  }

            }
            return set;
      }

      private static void setMulBaseDataRequires(final DynamicProperty property, Set<String> set, String fullField,
                  Object value) {
            // Nested sub-fields cannot be requested on multi-select basedata.
            if (value instanceof Map) {
                  throw new IscBizException("多选基础资料字段" + property.getName() + "不支持取引用属性，请调整方案配置。");
            }
            // Attachments select fpkid and fbasedataid, other multi-select fields pkid and
            // fbasedataid.id, e.g. fmul gives fmul.pkid and fmul.fbasedataid.id.
            if (property instanceof AttachmentProp) {
                  set.add(fullField + ".fpkid");
                  set.add(fullField + "." + "fbasedataid");
            } else {
                  set.add(fullField + ".pkid");
                  set.add(fullField + ".fbasedataid.id");
            }
      }

}
