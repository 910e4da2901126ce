/*
 * Runs a configured field mapping over the workflow variable named by srcVarName and writes the
 * mapped rows to the variable named by tarVarName. invoke normalizes the source into a list of row
 * maps, getTarData maps each row with a DataCopyMapping built from schema, and pushResult stores
 * the rows as a list or as a single map. Unless safe mode is on, the target variable's current
 * value is read first and each row is merged into the matching existing target row by index.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 字段映射引用形式
 */
public class FieldMappingApplication implements Application {
    /**
     * Each getTarData call wraps this in a new DataCopyParam and disposes it afterwards, so no
     * mapping state is kept between invocations.
     */
    private DynamicObject schema;
    private String srcVarName;
    private String tarVarName;
    /**
     * Chooses the shape pushResult writes: the whole row list, or the only row as a map.
     */
    private boolean tarVariableIsArray;
    // 安全模式下不读取目标变量的已有值
    private boolean is_safe_mode;
    private String title;

    public FieldMappingApplication(DynamicObject schema, Object srcVarName, Object tarVarName, String title, boolean tarVariableIsArray, boolean is_safe_mode) {
        this.schema = schema;
        this.srcVarName = D.s(srcVarName);
        this.tarVarName = D.s(tarVarName);
        this.tarVariableIsArray = tarVariableIsArray;
        this.title = title;
        this.is_safe_mode = is_safe_mode;
    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        Object srcValue = e.get(srcVarName);
        // An empty source returns early, so the target variable keeps its previous value.
        if (ObjectUtils.isEmpty(srcValue)) {
            return;
        }
        if (srcValue instanceof Map) {
            Map<String, Object> srcData = (Map<String, Object>) srcValue;
            // A single map is wrapped as a one-row list so maps and lists share one mapping path.
            pushResult(e, getTarData(e, Collections.singletonList(srcData)));
        } else if (srcValue instanceof List) {
            List<Map<String, Object>> srcList = (List<Map<String, Object>>) srcValue;
            pushResult(e, getTarData(e, srcList));
        } else {
            // Any other value type is rejected, with the node title in the message for tracing.
            throw new IscBizException("节点 (" + title + "), 非list和map结构数据：" + srcValue);
        }
    }

    private void pushResult(Execution e, List<Map<String, Object>> tarData) {
        if (tarVariableIsArray) {
            e.set(tarVarName, tarData);
        } else {
            int size = tarData.size();
            // A non-array target can hold only one object, so two or more mapped rows are an error
            // rather than silently dropping rows.
            if (size > 1) {
                throw new IscBizException("节点 (" + title + "),变量： (" + tarVarName + ") 没有选择定义数组结构，数据转换之后的结果包含对象数：" + size + "条");
            }
            e.set(tarVarName, tarData.get(0));
        }
    }

    private List<Map<String, Object>> getTarData(Execution execution, List<Map<String, Object>> list) {
        DataCopyParam param = new DataCopyParam(schema);
        param.setNoJudgeFields();// 键映射或引用映射的目标对象或来源对象没有输入或输出的，是否仍需映射
        DataCopyMapping mapping = new DataCopyMapping(param);

        List<Map<String, Object>> result = new ArrayList<>(list.size());
        // When not in safe mode, the existing target value is reused, so translateAll writes into
        // those maps and fields not covered by the mapping keep their old values.
        Object tarData = is_safe_mode ? null : execution.get(tarVarName);
        List<Map<String, Object>> lastTar = null;
        if (tarData instanceof Map) {
            lastTar = Collections.singletonList((Map<String, Object>) tarData);
        } else if (tarData instanceof List) {
            lastTar = (List<Map<String, Object>>) tarData;
        }
        // Rows are paired by index, so a row count that differs from the source count cannot be
        // merged, e.g. 3 source rows against 2 target rows fails here before any row is mapped.
        if (lastTar != null && lastTar.size() != list.size()) {
            IscBizException err = new IscBizException("节点 (" + title + ") 中源对象的数据量与上一次取数的长度不匹配," +
                    "字段映射节点‘合并字段’出错，请检查取数条件。如果是分录赋值，请使用脚本节点处理。");
            err.setData("来源数据：\r\n" + list.size() + " 行。\r\n\r\n" +
                    "目标数据：\r\n" + lastTar.size() + " 行。");
            throw err;
        }
        try {
            // i advances only after a row maps successfully; any failure throws out of the loop,
            // so it cannot spin on the same row.
            for (int i = 0; i < list.size(); ) {
                // Checked once per row, so a cancel stops a long list between rows.
                SignalManager.checkCancelSignal();

                Map<String, Object> src = list.get(i);
                Map<String, Object> tar;
                if (lastTar == null) {
                    tar = new LinkedHashMap<>(src.size());
                } else {
                    tar = lastTar.get(i);
                }
                try {
                    mapping.translateAll(src, tar);
                    result.add(tar);
                    i++;
                } catch (Exception e) {
                    // Non-business exceptions are wrapped with the 1-based row number, e.g. a
                    // failure at i = 4 reports row 5; source and target JSON are attached, each
                    // trimmed to 2000 characters.
                    IscBizException err = e instanceof IscBizException ? (IscBizException) e
                            : new IscBizException("第" + (i + 1) + "条输入数据转换过程发生异常，原因：" + e.getMessage(), e);
                    err.setData("来源数据：\r\n" + StringUtil.trim(Json.toString(src), 2000) + "\r\n\r\n" +
                            "目标数据：\r\n" + StringUtil.trim(Json.toString(tar), 2000));
                    throw err;
                }
            }
        } finally {
            // Runs on both success and failure, so the per-call DataCopyParam is always disposed.
            param.dispose();
        }
        return result;
    }

    @Override
    public String toString() {
        return "FieldMappingApplication";
    }
}
