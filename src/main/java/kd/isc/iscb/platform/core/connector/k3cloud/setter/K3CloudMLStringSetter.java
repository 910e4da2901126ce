/*
 * Converts a multi-language field value into a list of Key/Value maps, one per supported locale,
 * with each locale name swapped for a numeric code; values that are not maps, and empty maps, are
 * copied unchanged.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class K3CloudMLStringSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Entry<String, Object> cloudDataMap) {

        if (!(cloudDataMap.getValue() instanceof Map) || ((Map<String, Object>) cloudDataMap.getValue()).isEmpty()) {
            modelDataMap.put(cloudDataMap.getKey(), cloudDataMap.getValue());
            return;
        }

        Map<String, Object> values = (Map<String, Object>) cloudDataMap.getValue();
        List<Map<String, Object>> list = new ArrayList<>(values.size());
        Map<String, Object> map;
        for (Entry<String, Object> value : values.entrySet()) {
            String key = value.getKey();
            map = new HashMap<>(2);
            // Only zh_CN, zh_TW and en_US entries are kept and the rest are skipped, so if none
            // match, the field is never written to modelDataMap.
            if (!"zh_CN".equals(key) && !"zh_TW".equals(key) && !"en_US".equals(key)) {
            } else {
                modelDataMap.put(cloudDataMap.getKey(), list);
                list.add(map);
                map.put("Key", getMLkay(key));
                map.put("Value", value.getValue());
            }
        }
    }

    /**
     * Unknown or null locales fall back to 2052, the same code returned for zh_CN.
     */
    public static Integer getMLkay(Object lan) {
        if ("zh_CN".equals(lan)) {
            return 2052;
        } else if ("zh_TW".equals(lan)) {
            return 3076;
        } else if ("en_US".equals(lan)) {
            return 1033;
        }
        return 2052;
    }
}
