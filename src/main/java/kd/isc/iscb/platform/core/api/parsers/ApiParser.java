package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.parsers.model.Model;

/**
 * Api解析器. 不同的Api文档格式有其自己的Api解析器.
 */
public interface ApiParser {
    //将Api定义文本解析为一个Model返回.
    Model parse(String apiName);
}
