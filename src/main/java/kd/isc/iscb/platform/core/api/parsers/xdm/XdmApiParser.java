/*
 * Reads one API entry from an XDM export, given as a JSON object of string fields, into an
 * ApiModel. Input and output params are each built by ApiParamBuilder from that side's declaration
 * list and example. The request URL is cut to the part after "/publicservices/api/", and the
 * paging params are appended to the inputs when that part contains curPage or pageSize. The final
 * URL is the upper-cased request method, then "://", then that remainder.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.ApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.ApiModel;
import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.parsers.model.Model;

/**
 * XDM格式的API解析器.
 */
public class XdmApiParser implements ApiParser, XdmConst {


    //这个字符串存的是XDM的API导出文档中的各个API的Json对象.
    @Override
    public Model parse(String apiJson) {
        // The whole entry is read as a raw map. The parameter lists and examples stay JSON strings
        // here and are parsed later by ApiParamBuilder.
        Map<String, String> item = JSON.parseObject(apiJson, Map.class);

        List<ApiParam> inputs = makeApiInputParam(item);
        List<ApiParam> outputs = makeApiOutputParam(item);
        String subUrl = addPageParamToInput(item, inputs);
        String name = item.get(NAME);
        String nameEn = item.get(NAMEEN);
        String desc = item.get(DESCRIPTION);
        String requestMethod = item.get(REQUESTMETHOD);
        String url = requestMethod.toUpperCase(Locale.ENGLISH) + "://" + subUrl;
        return new ApiModel(nameEn, name, 0L, url, desc, inputs, outputs);
    }

    /**
     * 将页面参数(curPage、pageSize)添加到输入参数列表中
     */
    private String addPageParamToInput(Map<String, String> item, List<ApiParam> inputs) {
        String requestUrl = item.get(REQUESTURL);
        // 20 is the length of "/publicservices/api/", so the substring starts right after that
        // marker.
        int index = requestUrl.indexOf("/publicservices/api/") + 20;
        String subUrl = requestUrl.substring(index);
        // This is a plain substring test, so a match anywhere in the path or query counts. Each
        // paging param is appended after the example-derived inputs as a required INT with no
        // description.
        if (subUrl.contains(CURPAGE)) {
            inputs.add(new ApiParam(CURPAGE, IscFieldType.INT, true));
        }
        if (subUrl.contains(PAGESIZE)) {
            inputs.add(new ApiParam(PAGESIZE, IscFieldType.INT, true));
        }
        return subUrl;
    }

    private List<ApiParam> makeApiOutputParam(Map<String, String> item) {
        //获得输出参数,给出的是JSON字符串:其格式如下-
        // [{"name":"optStatus","type":"int","description":"","descriptionEn":"","id":"id_nt64ko","isRequired":"false","exampleValues":"","group":"parent"}]
        String respParamStr = item.get(RESPONSEPARAMETERS);
        String respExample = item.get(RESPONSEEXAMPLE);
        // The responseParameters declaration list and the responseExample feed a separate builder
        // from the request side.
        return new ApiParamBuilder(respParamStr, respExample).build();
    }

    private List<ApiParam> makeApiInputParam(Map<String, String> item) {
        //获得输入参数,给出的是JSON字符串:其格式如下-
        // [{"name":"number","type":"string","description":"","descriptionEn":"","id":"id_nrlk","isRequired":"false","exampleValues":"MN3250104001","group":"upper"},
        // {"name":"orderBill","type":"structure","description":"","descriptionEn":"","id":"id_9qz1","isRequired":"false","group":"upper"},
        // {"name":"items","type":"structureGrid","description":"","descriptionEn":"","id":"id_aia1","isRequired":"false","group":"lower"},
        // {"name":"itemno","type":"string","description":"","descriptionEn":"","id":"id_of64","isRequired":"false","group":"comment"},
        // {"name":"bracelettest","type":"structure","description":"","descriptionEn":"","id":"id_5la9","isRequired":"false","group":"comment"},
        // {"name":"bracelettest1","type":"structureGrid","description":"","descriptionEn":"","id":"id_e8n8","isRequired":"false","group":"comment"}]
        //所以需要解析
        String reqParamStr = item.get(REQUESTPARAMETERS);
        String reqExample = item.get(REQUESTEXAMPLE);
        return new ApiParamBuilder(reqParamStr, reqExample).build();
    }

}
