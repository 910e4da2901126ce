/*
 * Writes a PDF interface document for a data copy trigger API to a new temporary file and returns
 * its absolute path. The flow matches the schema export, but the generator is chosen from
 * execution_type, only EXECUTE and PUSH are handled, and the ApiInfo carries its own dispatcher
 * url.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.AbstractTriggerDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerPushApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**接口文档-数据交换触发接口*/
public class ExportDocForDataCopyTriggerAPI {
    private static final String EXECUTION_TYPE = "execution_type";
    public static final String EXECUTE = "EXECUTE";
    public static final String PUSH = "PUSH";
    /**
     * Passed as the dispatch url, so the url shown in the document is built on this path instead
     * of the ApiInfo default.
     */
    private static final String DISPATCHER_URL = "/kapi/app/iscb/DcTriggerApiDispatcher";

    /**生成PDF通用*/
    public static String generateDoc(DynamicObject triggerApi) {
        File file = DocFileUtil.newTempFile();
        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            Document pdf = new Document(PageSize.A4);
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            addInputsAndOutPuts(pdf, triggerApi);
            // Closing the document before the finally block flushes the PDF into the stream while
            // it is still open.
            pdf.close();
        } catch (IOException | DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(out);
        }
        return file.getAbsolutePath();
    }


    private static void addInputsAndOutPuts(Document pdf, DynamicObject triggerApi) {
        String type = triggerApi.getString(EXECUTION_TYPE);
        // For number ABC the query string comes from apiNumber=ABC, a different key from the
        // schema export's api_number, and the entity is isc_apic_by_dc_trigger.
        ApiInfo apiInfo = new ApiInfo(DISPATCHER_URL, "apiNumber=" + triggerApi.get("number"), D.s(triggerApi.get("number")), "isc_apic_by_dc_trigger");
        AbstractTriggerDocGenerator generator;
        if (EXECUTE.equals(type)) {
            generator = new TriggerExecuteApiDocGenerator(pdf, triggerApi, apiInfo);
        } else if (PUSH.equals(type)) {
            generator = new TriggerPushApiDocGenerator(pdf, triggerApi, apiInfo);
        }else{
            throw new UnsupportedOperationException("不支持的接口类型-" + type);
        }
        generator.generatePdf();
    }
}
