/*
 * Writes a PDF interface document for a microservice API to a new temporary file and returns its
 * absolute path. The document is created before the try so that finally can close it ahead of the
 * stream, on failure as well as on success.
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
import kd.isc.iscb.platform.core.connector.apic.doc.microservice.MicroServiceApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**接口文档-微服务*/
public class ExportDocForMicroServiceAPI {
    public static String generateDoc(DynamicObject microService) {
        File file = DocFileUtil.newTempFile();
        OutputStream out = null;
        Document pdf = new Document(PageSize.A4);
        try {
            out = Files.newOutputStream(file.toPath());
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            // An empty query string is passed; the record's number and isc_apic_mservice identify
            // the api under the /kapi/app/iscb/mservice path.
            ApiInfo apiInfo = new ApiInfo("/kapi/app/iscb/mservice", "", D.s(microService.get("number")), "isc_apic_mservice");
            new MicroServiceApiDocGenerator(pdf, microService, apiInfo).generatePdf();
        } catch (DocumentException | IOException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            // Closed here rather than at the end of the try, so the document is flushed into the
            // stream before DbUtil.close releases it.
            pdf.close();
            DbUtil.close(out);
        }
        return file.getAbsolutePath();
    }
}
