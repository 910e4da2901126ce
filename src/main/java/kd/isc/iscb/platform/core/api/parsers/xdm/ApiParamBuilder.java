/*
 * Turns an XDM parameter declaration list and an example JSON into ApiParam trees. build parses
 * the declarations and indexes them by name, then creates one top-level param per property of the
 * example. Declarations only enrich fields that appear in the example, so a declared field missing
 * from the example produces no param. The map must be filled before any ApiParam reads it, which
 * is why build indexes first.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;

public class ApiParamBuilder implements XdmConst {
    private String modelString;
    private String exampleString;

    /**
     * Filled by initOrginXdmParamMap in build. A later declaration with the same name replaces the
     * earlier one but keeps the earlier one's position.
     */
    private Map<String, XdmApiParam> originXdmParamMap;

    public ApiParamBuilder(String modelString, String exampleString) {
        this.modelString = modelString;
        this.exampleString = exampleString;
    }

    public List<ApiParam> build() {
        List<XdmApiParam> originXdmParamList = JSON.parseObject(this.modelString, new TypeReference<List<XdmApiParam>>() {
        });
        initOrginXdmParamMap(originXdmParamList);
        return buildApiParams(originXdmParamList);
    }

    private List<ApiParam> buildApiParams(List<XdmApiParam> originXdmParamList) {
        List<ApiParam> params = new ArrayList<>(originXdmParamList.size());
        // OrderedField keeps the example's property order, so the params follow it. If the example
        // parses to null, the list comes back empty even when declarations exist.
        JSONObject example = JSON.parseObject(exampleString, Feature.OrderedField);
        if (example == null) {
            return params;
        }
        for (Map.Entry<String, Object> entry : example.entrySet()) {
            addParamToList(params, entry);
        }
        return params;
    }

    private void addParamToList(List<ApiParam> params, Map.Entry<String, Object> entry) {
        String fieldName = entry.getKey();
        Object value = entry.getValue();
        params.add(new ApiParam(originXdmParamMap, fieldName, value));
    }

    private void initOrginXdmParamMap(List<XdmApiParam> originXdmParamList) {
        this.originXdmParamMap = new LinkedHashMap<>(originXdmParamList.size());
        for (XdmApiParam originXdmParam : originXdmParamList) {
            this.originXdmParamMap.put(originXdmParam.getName(), originXdmParam);
        }
    }
}
