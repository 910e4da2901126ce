/*
 * Contract for builders that turn one entry collection of a metadata object into a table for the
 * document template. Most builders only supply a mapping from template column keys to entry field
 * names and delegate to buildEntryInfo. buildEntryInfo walks the collection and returns a
 * single-key map from the table name to the list of rows.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.util.dt.D;

public interface EntryInfoBuilder extends Const {
    /**
     * 获取分录
     *
     * @param meta 元数据
     * @return map key是表名，value是表的值
     */
    Map<String, Object> build(DynamicObject meta);

    /**
     * 构建元数据分录
     *
     * @param tableName    表名
     * @param propertyName 分录名
     * @param content      {表项:动态对象属性名}
     * @param meta         集成对象
     * @return 该分录的Map
     */
    default Map<String, Object> buildEntryInfo(String tableName, String propertyName, Map<String, String> content, DynamicObject meta) {
        DynamicObjectCollection entry = meta.getDynamicObjectCollection(propertyName);
        List<Object> objects = new ArrayList<>(entry.size());
        Map<String, Object> info = new HashMap<>();
        int index = 0;
        for (DynamicObject object : entry) {
            Map<String, Object> item = new HashMap<>(content.size());
            for (Map.Entry<String, String> entryItem : content.entrySet()) {
                // The INDEX column ignores its mapped field name and gets a running counter
                // instead. Since content is a map, that key occurs once per row, so three rows are
                // numbered 1, 2, 3.
                if (INDEX.equals(entryItem.getKey())) {
                    index++;
                    item.put(INDEX, index);
                    continue;
                }
                // Every other column copies the entry field named by the mapping's value.
                item.put(entryItem.getKey(), D.s(object.get(entryItem.getValue())));
            }
            objects.add(item);
        }

        // An empty collection still yields the table name mapped to an empty list.
        info.put(tableName, objects);
        return info;
    }


}
