/*
 * Builds a record reader over one entity from a list of filter-condition maps and a list of sort
 * maps, checking both against the entity's metadata. parseFilter joins all conditions into one
 * parameterised QFilter expression that uses "?" placeholders. Each value is first converted by
 * cast to the type of the field it is compared with. Field names may step through reference
 * properties with dots, which getProperty resolves. Unknown fields, non-bracket bracket text, bad
 * sort modes and null values for comparisons that need a value all raise exceptions.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class RetrieveData {

    /**
     * An empty filter list or sort list becomes null, and both are passed on unchanged to
     * SelfObjectReader.
     */
    public static ObjectReader<Map<String, Object>> get(String entity, Map<String, Object> requires,
                                                        List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        QFilter[] qFilters = parseFilter(entity, filter);
        String orderBys = parseOrderBys(entity, orderBy);
        return new SelfObjectReader(entity, requires, qFilters, orderBys);
    }

    /**
     * Each map gives the bracket keys, "filter_column", "filter_compare", "filter_value" and
     * "filter_link". For example, a condition on number with one value and link "OR", followed by
     * a condition on name with a two-element list, yields "number <op>  ?  OR name <op> (?, ?)"
     * with three parameters.
     */
    private static QFilter[] parseFilter(String entity, List<Map<String, Object>> conditionList) {
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < conditionList.size(); i++) {
            Map<String, Object> map = conditionList.get(i);

            sql.append(checkBracket(map.get("filter_left_bracket")));
            String field = checkField(entityType, D.s(map.get("filter_column")));
            String filterCompare = D.s(map.get("filter_compare"));
            String compare = CommonUtil.parseCompareType(filterCompare);
            Object filterValue = cast(entityType, field, map.get("filter_value"));
            Object value = CommonUtil.parseCompareValue(filterCompare, filterValue);

            sql.append(field).append(' ').append(compare).append(' ');

            // A collection value expands into one placeholder per element, with its elements added
            // to the parameters in order.
            if (value instanceof Collection) {
                Collection<?> c = (Collection<?>) value;
                sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
                params.addAll(c);
            } else if (value != null) {
                sql.append(" ? ");
                params.add(value);
            } else if (compare.equals("is null") || compare.equals("is not null")) {
                // null checks take no parameter
            } else {
                throw new IscBizException("过滤字段" + field + "值为null，请检查数据是否规范!");
            }

            sql.append(checkBracket(map.get("filter_right_bracket")));

            // The link is read from the current condition and joins it to the next one, so the
            // last condition's link is ignored. Any value other than "OR" gives AND.
            if (i != conditionList.size() - 1) {
                sql.append("OR".equals(map.get("filter_link")) ? " OR " : " AND ");
            }
        }
        return new QFilter[]{QFilter.of(sql.toString(), params.toArray())};
    }

    /**
     * Builds "field mode" pairs separated by commas. An empty mode leaves only the field name and
     * a trailing space.
     */
    private static String parseOrderBys(String entity, List<Map<String, String>> orderByList) {
        if (CollectionUtils.isEmpty(orderByList)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sBuilder = new StringBuilder();
        for (Map<String, String> order : orderByList) {
            if (sBuilder.length() > 0) {
                sBuilder.append(',');
            }
            sBuilder.append(checkField(entityType, order.get("sort_field"))).append(' ')
                    .append(checkSortMode(order.get("sort_mode")));
        }
        return sBuilder.toString();
    }

    /**
     * Returns the trimmed name. A null field, or a name that no property resolves, throws.
     */
    private static String checkField(EntityType entityType, String field) {
        DynamicProperty property = field == null ? null : getProperty(entityType, field.trim());
        if (property == null) {
            throw new IllegalArgumentException("实体" + entityType.getName() + "不存在属性" + field + "!");
        }
        return field.trim();
    }

    /**
     * Only '(', ')' and whitespace may pass, so the bracket keys cannot bring other text into the
     * expression. A null value gives "".
     */
    private static String checkBracket(Object value) {
        String s = trim(value).toString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '(' && c != ')' && !Character.isWhitespace(c)) {
                throw new IllegalArgumentException("无效的括号: " + s);
            }
        }
        return s;
    }

    /**
     * Accepts an empty mode, or "asc" or "desc" in any case, and returns the trimmed text in its
     * original case.
     */
    private static String checkSortMode(String mode) {
        String s = mode == null ? "" : mode.trim();
        if (s.isEmpty() || "asc".equalsIgnoreCase(s) || "desc".equalsIgnoreCase(s)) {
            return s;
        }
        throw new IllegalArgumentException("无效的排序方式: " + mode);
    }

    /**
     * Returns "" for null and otherwise the value unchanged; nothing is trimmed.
     */
    public static Object trim(Object value) {
        return value != null ? value : "";
    }

    /**
     * Lists and arrays are converted element by element through recursion. A string in the form
     * "[...]" is parsed as a JSON list with fastjson, so "[1,2]" for a long field becomes a list
     * of two longs.
     */
    public static Object cast(EntityType entityType, String field, Object oldValue) {
        if (oldValue == null) {
            return null;
        }

        if (oldValue instanceof List) {
            return castList(entityType, field, (List<?>) oldValue);
        } else if (oldValue instanceof Object[]) {
            return castArray(entityType, field, (Object[]) oldValue);
        } else {
            String s = oldValue.toString();
            if (s.startsWith("[") && s.endsWith("]")) {
                List<?> list = JSON.parseObject(s, List.class);
                return castList(entityType, field, list);
            }
        }
        return castSingleValue(entityType, field, oldValue);
    }

    /**
     * A reference field is converted by the type of its referenced id property. A multilingual
     * text value given as a map yields the entry for the current language.
     */
    private static Object castSingleValue(EntityType entityType, String field, Object oldValue) {
        Object property = getProperty(entityType, field);
        if (property instanceof BasedataProp) {
            property = ((BasedataProp) property).getRefIdProp();
        }
        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            } else if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                return ((Map<?, ?>) oldValue).get(Lang.get().name());
            } else if (property instanceof DateTimeProp) {
                return D.t(oldValue);
            } else if (property instanceof LongProp || property instanceof BigIntProp) {
                return D.l(oldValue);
            } else if (property instanceof IntegerProp) {
                return D.i(oldValue);
            } else if (property instanceof BooleanProp) {
                return D.x(oldValue);
            } else if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
                return s;
            } else if (property instanceof TextProp) {
                return oldValue.toString();
            } else {
                return oldValue;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("无法将属性" + field + "的值" + s + "转换为" + property.getClass() + "类型!", e);
        }
    }

    /**
     * For "customer.name", "customer" must be a reference property, and "name" is then looked up
     * on the referenced entity type; further dots repeat this. A prefix that is not a reference
     * property throws.
     */
    public static DynamicProperty getProperty(EntityType entityType, String field) {
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }

        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp) property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        } else {
            throw new IllegalArgumentException("只支持引用类型属性过滤, 不支持" + entityType.getName() + "的属性" + property.getName() + "作为过滤条件!");
        }
    }

    private static Object castList(EntityType entityType, String field, List<?> array) {
        List<Object> list = new ArrayList<>(array.size());
        for (Object item : array) {
            list.add(cast(entityType, field, item));
        }
        return list;
    }

    private static Object castArray(EntityType entityType, String field, Object[] array) {
        Object[] ret = new Object[array.length];
        for (int i = 0; i < array.length; ++i) {
            Object item = array[i];
            ret[i] = cast(entityType, field, item);
        }
        return ret;
    }

}
