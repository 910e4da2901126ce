/*
 * Describes one API parameter as a tree that the recursive constructor builds from an example JSON
 * value and the declared XDM params, looked up by field name. The declaration supplies the
 * description, the original type and the required flag. The example value decides the shape: a
 * JSONObject becomes a struct, a JSONArray becomes an array, and anything else is a scalar. For a
 * scalar the declared type is mapped first, and the example value's own type is the fallback.
 * Children are looked up in the same flat map, so fields with the same name at different depths
 * share one declaration.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.xdm.XdmApiParam;
import kd.isc.iscb.platform.core.api.parsers.xdm.XdmParamTypeMap;
import kd.isc.iscb.platform.core.api.webapi.Util;

public class ApiParam {
    /**
     * 参数标识名
     */
    private String name;
    /**
     * 参数说明
     */
    private String desc;
    /**
     * 参数原始类型
     */
    private String originType;
    /**
     * ISC字段类型
     */
    private IscFieldType iscFieldType;
    /**
     * 是否是数组
     */
    private boolean isArray;
    /**
     * 是否必填
     */
    private boolean isRequired;

    /**
     * 如果是复杂类型(Json对象/Json数组)需要存子参数
     */
    private boolean isComplex;

    /**
     * 子参数
     */
    private List<ApiParam> childParams;

    public ApiParam() {

    }

    public ApiParam(Map<String, XdmApiParam> paramMap, String fieldName, Object object) {
        this.name = fieldName;
        setBaseInfoFromModel(paramMap, fieldName);
        if (object instanceof JSONObject) {
            handleJsonObject(paramMap, fieldName, (JSONObject) object);
        } else if (object instanceof JSONArray) {
            handleJsonArray(paramMap, fieldName, (JSONArray) object);
        } else {
            // For example, a declared type "Integer" maps to INT. An undeclared field, or a type
            // the map lacks such as "structure", yields null here, so the type comes from the
            // example value instead.
            iscFieldType = XdmParamTypeMap.getIscTypeByXdmType(originType);
            if (iscFieldType == null) {
                setIscFieldTypeFromValue(object);
            }
        }
    }

    /**
     * Builds a parameter that has no example, such as the paging params added by the XDM parser.
     * desc stays null, so getDesc returns the name.
     */
    public ApiParam(String fieldName, IscFieldType iscFieldType, boolean isRequired) {
        this.name = fieldName;
        this.iscFieldType = iscFieldType;
        this.isRequired = isRequired;
    }

    private void setBaseInfoFromModel(Map<String, XdmApiParam> paramMap, String fieldName) {
        XdmApiParam originXdmParam = paramMap.get(fieldName);
        if (originXdmParam != null) {
            desc = originXdmParam.getDescription();
            originType = originXdmParam.getType();
            isRequired = originXdmParam.isIsRequired();
        }
    }

    private void handleJsonArray(Map<String, XdmApiParam> paramMap, String fieldName, JSONArray object) {
        // The element type comes only from the first element; later elements are never inspected.
        // The declared XDM type is not consulted on this path.
        this.isArray = true;
        if (!object.isEmpty()) {
            // If the first element is a JSONObject, handleJsonObject replaces this list with the
            // element's fields. The node is then marked array, complex and STRUCT. For a scalar
            // first element the list stays empty; for example, [1,2] gives an array node typed
            // from the value 1, with no children.
            childParams = new ArrayList<>(1);
            Object o = object.get(0);
            if (o instanceof JSONObject) {
                handleJsonObject(paramMap, fieldName, (JSONObject) o);
            } else {
                setIscFieldTypeFromValue(o);
            }
        } else {
            // childParams stays null here, whereas a non-empty array always gets a list.
            iscFieldType = IscFieldType.UNKNOWN; //列表空数据时无法预测子参数类型，只能作为Object类型对待
        }
    }

    private void handleJsonObject(Map<String, XdmApiParam> paramMap, String fieldName, JSONObject object) {
        this.isComplex = true;
        this.iscFieldType = IscFieldType.STRUCT;
        // There is one child per property, kept in the object's iteration order.
        this.childParams = new ArrayList<>(object.size());
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            String propName = entry.getKey();
            Object value = entry.getValue();
            // Each child is named by its property key and recurses through the same map, so
            // nesting can go to any depth.
            childParams.add(new ApiParam(paramMap, propName, value));
        }
    }

    private void setIscFieldTypeFromValue(Object object) {
        // The type is derived from the runtime class of the example value.
        this.iscFieldType = Util.getIscFieldTypeFromValue(object);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        // Only a null description falls back to the name, so an undeclared field "qty" gets the
        // description "qty".
        return desc != null ? desc : name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOriginType() {
        return originType;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public void setIscFieldType(IscFieldType iscFieldType) {
        this.iscFieldType = iscFieldType;
    }

    public IscFieldType getIscFieldType() {
        return iscFieldType;
    }

    public boolean isArray() {
        return isArray;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public void setComplex(boolean complex) {
        isComplex = complex;
    }

    public List<ApiParam> getChildParams() {
        return childParams;
    }

    public void setChildParams(List<ApiParam> childParams) {
        this.childParams = childParams;
    }
}
