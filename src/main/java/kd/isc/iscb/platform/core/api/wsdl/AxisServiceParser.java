/*
 * Reads a WSDL 1.1 document, either from a location or from text, into an Axis2 AxisService
 * through WSDL11ToAxisServiceBuilder. Both entry points reject null input and wrap any Throwable
 * from reading or building into IscBizException. Each closes any stream it opened in a finally
 * block, through a helper that logs close failures instead of throwing.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;

/**
 * axis service解析器
 */
public class AxisServiceParser {

    private static Log logger = LogFactory.getLog(AxisServiceParser.class);

    public static AxisService parseByUri(String wsdlUri) {
        if (wsdlUri == null) {
            throw new IscBizException("wsdl url不允许为空");
        }
        InputStream in = null;
        try {
            URL url;
            if (wsdlUri.contains("://")) {
                url = new URL(wsdlUri);
            } else {
                url = new URL("file", "", wsdlUri);
            }
            in = url.openConnection().getInputStream();
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(in);
            return builder.populateService();
        } catch (Throwable e) {
            throw new IscBizException("根据路径" + wsdlUri + "初始化wsdl模型失败", e);
        } finally {
            close(in);
        }
    }

    public static AxisService parseByContent(String wsdlContent) {
        if (wsdlContent == null) {
            throw new IscBizException("wsdl文本内容不允许为空");
        }

        // The text is turned into UTF-8 bytes so the builder can read it as a stream.
        byte[] bytes = wsdlContent.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(bytes);
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(in);
            return builder.populateService();
        } catch (Throwable e) {
            throw new IscBizException("解析wsdl流失败：", e);
        } finally {
            close(in);
        }
    }


    /**
     * Swallowing close errors keeps a failed close from replacing the parsed service or the
     * exception already being thrown.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(InputStream)", t);
            }
        }
    }

}
