package kd.isc.iscb.platform.core.api.wsdl;

import org.apache.axis2.description.AxisService;

/**
 * wsdl解析工具
 */
public class WsdlUtil {


    /**
     * 根据wsdl文件路径解析wsdl文档结构
     *
     * @param wsdlUri wsdl文件路径
     * @return {@link WsdlDefinition}
     */
    public static WsdlDefinition parseByUri(String wsdlUri) {
        // Parses with Axis2, then wraps the service; parse failures reach the caller as
        // IscBizException.
        AxisService axisService = AxisServiceParser.parseByUri(wsdlUri);
        return new WsdlDefinition(axisService);
    }


    /**
     * 根据wsdl文本内容解析wsdl文档结构
     *
     * @param wsdlContent wsdl文本内容
     * @return {@link WsdlDefinition}
     */
    public static WsdlDefinition parseByContent(String wsdlContent) {
        AxisService axisService = AxisServiceParser.parseByContent(wsdlContent);
        return new WsdlDefinition(axisService);
    }
}
