/*
 * Publishes the rows held in a workflow variable to the message topic identified by the resource
 * id. invoke turns the variable into a list of row maps, optionally projects each row onto the
 * configured field names, and then either sends one message per row or groups rows into batches,
 * depending on the topic's multi_line setting. Dotted field names reach into nested entry lists or
 * maps. getValue builds the nested value, and putValues with setTarEntryMap and calcEntryValue
 * merge it into the projected row. Each message is serialized to JSON with fastjson and sent
 * through MQUtil under the current request user.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class MessagePublisherApplication implements Application {
    private Resource res;
    private String metadata;
    /**
     * Maximum rows per message in multi-line mode; the constructor replaces a non-positive value
     * with 10.
     */
    private int batchSize;
    /**
     * Field definitions read by their field_name entry; an empty list means rows are published
     * unchanged.
     */
    private List<Map<String, Object>> fields;

    public MessagePublisherApplication(Resource res, String varName, String batch_size, List<Map<String, Object>> fields) {
        this.res = res;
        this.metadata = varName;
        this.fields = fields;
        int size = D.i(batch_size);
        this.batchSize = size > 0 ? size : 10;
    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        Object data = e.get(metadata);
        PublishTopicSchema pubTopic = PublishTopicSchema.get(res.getId());

        // The topic configuration decides whether rows are grouped into batches or sent one
        // message per row.
        boolean multi_line = pubTopic.getConfig().getBoolean("multi_line");
        List<Map<String, Object>> pushData = getPushData(data);
        if (multi_line) {
            multiValuePush(e, pushData, pubTopic);
        } else {
            singleValuePush(e, pushData, pubTopic);
        }
    }

    /**
     * Sends one JSON message per row, in list order.
     */
    private void singleValuePush(Execution e, Object data, PublishTopicSchema pubTopic) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) data;
        for (Map<String, Object> val : list) {
            val = getPublishedFieldMap(val);
            convertAndPublish(pubTopic, val);
        }
    }

    private void multiValuePush(Execution e, List<Map<String, Object>> data, PublishTopicSchema pubTopic) {
        List<Map<String, Object>> batch = new ArrayList<>(batchSize);
        for (Map<String, Object> val : data) {
            val = getPublishedFieldMap(val);
            // The batch is flushed before adding, so it never exceeds batchSize; with 25 rows and
            // batchSize 10, messages carry 10, 10 and then 5 rows, the last from the check after
            // the loop.
            if (batch.size() == batchSize) {
                // 推送数据
                convertAndPublish(pubTopic, batch);
                // 新一轮的集合
                batch.clear();
            }
            // Because of the flush check above, the current row always goes into the batch,
            // including the first row of a new batch.
            batch.add(val);
        }
        if (!batch.isEmpty()) {
            // 执行本次推送
            convertAndPublish(pubTopic, batch);
        }
    }

    /**
     * A null variable yields an empty list, so nothing is published; any value that is not a list
     * is treated as a single row map.
     */
    private List<Map<String, Object>> getPushData(Object data) {
        if (data instanceof List) {
            return (List<Map<String, Object>>) data;
        } else if (data == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList((Map<String, Object>) data);
        }
    }

    private void convertAndPublish(PublishTopicSchema pubTopic, Object val) {
        String s = JSON.toJSONString(val);
        publishMsg(s, pubTopic);
    }

    private Map<String, Object> getPublishedFieldMap(Map<String, Object> data) {
        if (fields.isEmpty()) {
            return data;
        }
        // The projected row keeps the order of the field definitions, not the order of the source
        // row.
        Map<String, Object> map = new LinkedHashMap<>(data.size());
        for (Map<String, Object> field : fields) {
            String field_name = D.s(field.get("field_name"));
            Object value = getValue(data, field_name);
            putValues(map, field_name, value);
        }
        return map;
    }

    /**
     * For a dotted name, the value from getValue is already shaped as a list or map keyed by the
     * next name segment. It is stored under the first segment, or merged into what an earlier
     * field with the same first segment stored there.
     */
    private void putValues(Map<String, Object> map, String field_name, Object value) {
        if (field_name.contains(".")) {
            int endIndex = field_name.indexOf('.');
            String entryName = field_name.substring(0, endIndex);
            Object entryMap = map.get(entryName);
            if (entryMap != null) {
                setTarEntryMap(entryMap, field_name.substring(endIndex + 1), value);
            } else {
                map.put(entryName, value);
            }
        } else {
            map.put(field_name, value);
        }
    }


    /**
     * Lists are merged position by position and maps through putAll; any other pairing of types
     * leaves the target as it is.
     */
    private void setTarEntryMap(Object entryTarMap, String field_name, Object entrySrcValue) {
        if (entryTarMap instanceof List && entrySrcValue instanceof List) {
            List<Object> entryTarList = (List<Object>) entryTarMap;
            List<Object> entrySrcList = (List<Object>) entrySrcValue;
            for (int i = 0; i < entrySrcList.size(); i++) {
                entryTarList = calcEntryValue(field_name, entryTarList, entrySrcList, i);
            }
        } else if (entryTarMap instanceof Map && entrySrcValue instanceof Map) {
            Map<String, Object> tarMap = (Map<String, Object>) entryTarMap;
            Map<String, Object> srcMap = (Map<String, Object>) entrySrcValue;
            tarMap.putAll(srcMap);
        }
    }

    /**
     * Merges row i: if both rows are maps, the value under the first remaining name segment is
     * copied in when the target lacks it, merged recursively when it is a list or map, or
     * otherwise the whole source row is copied in. If either row is not a map, the source list is
     * returned in place of the target list.
     */
    private List<Object> calcEntryValue(String field_name, List<Object> entryTarList, List<Object> entrySrcList, int i) {
        int endIndex = field_name.indexOf('.');
        String entryName = endIndex == -1 ? field_name : field_name.substring(0, endIndex);
        Object entryTarVal = entryTarList.get(i);
        Object entrySrcVal = entrySrcList.get(i);
        if (entryTarVal instanceof Map && entrySrcVal instanceof Map) {
            Map tarMap = (Map) entryTarVal;
            Object tarVal = tarMap.get(entryName);

            Map srcMap = (Map) entrySrcVal;
            Object srcVal = srcMap.get(entryName);

            if (tarVal == null && (srcVal instanceof List || srcVal instanceof Map)) {
                tarMap.put(entryName, srcVal);
            } else if (srcVal instanceof Map || srcVal instanceof List) {
                setTarEntryMap(tarVal, endIndex == -1 ? field_name : field_name.substring(endIndex + 1), srcVal);
            } else {
                tarMap.putAll(srcMap);
            }
        } else {
            entryTarList = entrySrcList;
        }
        return entryTarList;
    }

    /**
     * Trace for "entries.qty" with data {entries:[{qty:1},{qty:2}]}: the list branch returns
     * [{qty:1},{qty:2}]; null rows are skipped, a map entry yields {qty:...}, and a scalar entry
     * is returned as it is.
     */
    private Object getValue(Map<String, Object> data, String field_name) {
        int index = 0;
        // The test is > 0, so a name that starts with a dot is looked up as a plain key.
        if ((index = field_name.indexOf('.')) > 0) {
            String entryName = field_name.substring(0, index);
            Object entryData = data.get(entryName);
            if (entryData instanceof List) {
                List<Map<String, Object>> entryList = (List) entryData;
                List<Object> tmpList = new ArrayList<>(entryList.size());
                for (Map<String, Object> entryDataMap : entryList) {
                    if (entryDataMap != null) {
                        String fieldName = field_name.substring(index + 1);
                        Map<String, Object> tmpMap = new HashMap<>();
                        Object value = getValue(entryDataMap, fieldName);
                        String[] nextName = fieldName.split("\\.");
                        tmpMap.put(nextName[0], value);
                        tmpList.add(tmpMap);
                    }
                }
                return tmpList;
            } else if (entryData instanceof Map) {
                String fieldName = field_name.substring(index + 1);
                Map<String, Object> tmpMap = new HashMap<>();
                String[] nextName = fieldName.split("\\.");
                tmpMap.put(nextName[0], getValue((Map) entryData, fieldName));
                return tmpMap;
            } else {
                return entryData;
            }
        }
        return data.get(field_name);
    }

    /**
     * Evaluates an ExprGetter against the execution; any other value is returned unchanged.
     */
    public static Object getValue(Execution e, Object value) {
        if (value instanceof ExprGetter) {
            ExprGetter exprGetter = (ExprGetter) value;
            value = exprGetter.get(e);
        }
        return value;
    }


    private void publishMsg(String s, PublishTopicSchema pubTopic) {
        // Sends to the topic's own server with its configuration, under the user name of the
        // current request context.
        MQUtil.publish(s, pubTopic.getServer(), pubTopic.getConfig(), RequestContext.get().getUserName());
    }
}
