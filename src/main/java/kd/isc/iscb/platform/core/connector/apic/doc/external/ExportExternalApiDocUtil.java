/*
 * Entry points that build the PDF document for an external API or a script API by id. Each loads
 * its meta and passes it to one shared routine that uses CommonApiDocBuilder.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

/**
 * @Description 导出外部api文档的工具类
 **/
public class ExportExternalApiDocUtil {

    /**
     * @Description 导出第三方api文档
     **/
    public static Pdf generateExternalDoc(long id) {
        ExternalApiMeta meta = ExternalApiMeta.get(id);
        return generateApiDoc(meta);

    }

    /**
     * @Description 导出脚本api文档
     **/
    public static Pdf generateScriptApiDoc(long id) {
        ScriptApiMeta meta = ScriptApiMeta.get(id);
        return generateApiDoc(meta);
    }


    /**
     * The document is closed in finally, on both success and failure, which finishes writing the
     * temp file before the Pdf is returned. The file name is set to the API number. If preparePdf
     * throws, pdf stays null and nothing is closed.
     */
    private static Pdf generateApiDoc(IscApiMeta meta) {
        Pdf pdf = null;
        try {
            CommonApiDocBuilder builder = CommonApiDocBuilder.getInstance();
            pdf = builder.preparePdf();
            builder.addContent(meta, pdf);
            pdf.setName(meta.getNumber());
            return pdf;

        } finally {
            if (pdf != null) {
                DocBuilderUtil.closeFile(pdf.getPdf());
            }
        }
    }

}
