/*
 * Converts the record or list of records held in one flow variable through a conversion schema and
 * stores the result in another variable. A single map is wrapped in a one-element list, so both
 * input shapes go through the same conversion call. pushResult then stores either the whole
 * converted list or its one element, depending on whether the target variable is declared as an
 * array. compile does nothing, so all work happens in invoke.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataConversionApplication implements Application {

    private DynamicObject schema;
    private String srcVarName;
    private String tarVarName;
    private boolean tarVariableIsArray;
    private String title;

    public DataConversionApplication(DynamicObject schema, Object srcVarName, Object tarVarName, String title,
        boolean tarVariableIsArray) {
        this.schema = schema;
        // Variable names are turned into strings once, at construction, and invoke uses them as
        // plain keys on the execution.
        this.srcVarName = D.s(srcVarName);
        this.tarVarName = D.s(tarVarName);
        this.tarVariableIsArray = tarVariableIsArray;
        this.title = title;
    }

    @Override
    public void compile(VariableScope scope) {}

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Execution e) {

        Object srcValue = e.get(srcVarName);
        // An empty source clears the target variable and skips the conversion entirely.
        if (ObjectUtils.isEmpty(srcValue)) {
            e.set(tarVarName, null);
        } else if (srcValue instanceof Map) {
            Map<String, Object> srcData = (Map<String, Object>)srcValue;
            // Wrapping the map lets a single record share the list-based conversion path; a
            // non-array target then receives the single converted map.
            pushResult(e, getTarData(Collections.singletonList(srcData)));
        } else if (srcValue instanceof List) {
            pushResult(e, getTarData((List<Map<String, Object>>)srcValue));
        } else {
            // Only maps and lists are convertible; any other value stops the flow step with the
            // node title and the offending value.
            throw new IscBizException("节点 (" + title + "), 非list和map结构数据：" + srcValue);
        }
    }

    private void pushResult(Execution e, List<Map<String, Object>> tarData) {
        if (tarVariableIsArray) {
            e.set(tarVarName, tarData);
        } else {
            // 变量非数组，结果必须只有一条
            int size = tarData.size();
            // A scalar target can hold one record only, so two or more converted records are
            // rejected rather than silently truncated.
            if (size > 1) {
                throw new IscBizException(
                    "节点 (" + title + "),变量： (" + tarVarName + ") 没有选择定义数组结构，数据转换之后的结果包含对象数：" + size + "条");
            }
            e.set(tarVarName, tarData.get(0));
        }
    }

    private List<Map<String, Object>> getTarData(List<Map<String, Object>> srcData) {
        // The schema is identified to DataCopyOpenApi by its "number" field.
        return DataCopyOpenApi.transferBySchema(schema.getString("number"), srcData);
    }

}
