/*
 * Closes an iText document without throwing: a null document is ignored, and any exception from
 * close is logged as a warning, so it can run in finally blocks.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.lowagie.text.Document;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 生成文档的辅助工具类
 **/
public class DocBuilderUtil {

    private static final Log logger = LogFactory.getLog(DocBuilderUtil.class);


    static void closeFile(Document pdf) {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (Exception ex) {
                logger.warn("close file catch err :", ex);
            }
        }
    }

}
