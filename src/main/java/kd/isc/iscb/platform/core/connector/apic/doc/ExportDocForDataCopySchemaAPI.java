/*
 * Writes a PDF interface document for a data copy schema API to a new temporary file and returns
 * its absolute path. generateDoc opens an A4 document over a file stream, then addInputsAndOutPuts
 * picks a generator from the record's type field and lets it fill the open document. Only
 * IOException and DocumentException are wrapped as PDF_WRITER_ERROR; other exceptions pass through
 * unchanged.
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
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.ExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PullApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PushApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.TransferApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**接口文档-数据交换挂载接口*/
public class ExportDocForDataCopySchemaAPI {

    /**数据交换中挂载接口导出PDF*/
    public static String generateDoc(DynamicObject schemaApi) {
        File file = DocFileUtil.newTempFile();
        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            Document pdf = new Document(PageSize.A4);
            // The writer must be bound to the document before open so that content goes to the
            // stream.
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            addInputsAndOutPuts(pdf, schemaApi);
            // Closing the document flushes the PDF into the stream, which has to happen before the
            // finally block closes the stream.
            pdf.close();
        } catch (IOException | DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(out);
        }
        return file.getAbsolutePath();
    }

    /**
     * 各方式demo包含
     * 请求::请求地址等
     * 返回::各种样例
     **/
    private static void addInputsAndOutPuts(Document pdf, DynamicObject schemaApi) {
        // The record's number feeds both the query string and the api number; for number ABC the
        // query string is built from api_number=ABC and the entity is isc_apic_by_dc_schema.
        String type = schemaApi.getString("type");
        //请求地址和传参
        ApiInfo apiInfo = new ApiInfo("api_number=" + schemaApi.get("number"), D.s(schemaApi.get("number")), "isc_apic_by_dc_schema");
        AbstractDocGenerator generator = null;
        if ("PULL".equals(type)) {
            generator = new PullApiDocGenerator(pdf, schemaApi, apiInfo);
        } else if ("PUSH".equals(type)) {
            generator = new PushApiDocGenerator(pdf, schemaApi, apiInfo);
        } else if ("TRANSFER".equals(type)) {
            generator = new TransferApiDocGenerator(pdf, schemaApi, apiInfo);
        } else if("EXECUTE".equals(type)){
            generator = new ExecuteApiDocGenerator(pdf, schemaApi, apiInfo);
        }else {
            // Any other type, including null, throws here before any content is written.
            throw new UnsupportedOperationException("不支持的接口类型-" + type);
        }
        generator.generatePdf();
    }
}
