package kd.isc.iscb.platform.core.solution.resources;

import java.util.Collections;
import java.util.Map;

/**
 * 非BOS基础字段依赖解析
 */
public interface DependentParseHandler {

    /**
     * 获取间接引用数据
     * @param parent 父元数据唯一标识（实体,pk）
     * @param current 元数据数据
     * @param mapping 数据资源
     */
    default Map<String,Object> getIndirectRef(String parent, Map<String, Object> current, ResourceMapping mapping){
        // Empty means no indirect reference; the parser adds no edge for an empty result.
        return Collections.emptyMap();
    }
}
