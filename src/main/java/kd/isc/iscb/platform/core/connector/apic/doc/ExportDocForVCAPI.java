/*
 * Writes a PDF interface document for a VC API to a new temporary file and returns its absolute
 * path. Every record goes to VCExecuteApiDocGenerator, with no choice by type, and only
 * IOException and DocumentException are wrapped as PDF_WRITER_ERROR.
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
import kd.isc.iscb.platform.core.connector.apic.doc.vc.AbstractVCDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.vc.VCExecuteApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/** 接口文档-VC 接口 */
public class ExportDocForVCAPI {
  public static String generateDoc(DynamicObject vcApi) {
    File file = DocFileUtil.newTempFile();
    OutputStream out = null;
    try {
      out = Files.newOutputStream(file.toPath());
      Document pdf = new Document(PageSize.A4);
      PdfWriter.getInstance(pdf, out);
      pdf.open();
      // For number ABC the query string comes from vc_api_num=ABC, sent to the
      // IntegrateVcApiDispatcher path with entity isc_apic_by_vc.
      ApiInfo apiInfo =
          new ApiInfo(
              "/kapi/app/iscb/IntegrateVcApiDispatcher",
              "vc_api_num=" + vcApi.get("number"),
              D.s(vcApi.get("number")),
              "isc_apic_by_vc");
      AbstractVCDocGenerator vcDocGenerator = new VCExecuteApiDocGenerator(pdf, vcApi, apiInfo);
      vcDocGenerator.generatePdf();
      // The document is closed before finally closes the stream, so the PDF is flushed while the
      // stream is still open.
      pdf.close();
    } catch (DocumentException | IOException e) {
      throw ApicError.PDF_WRITER_ERROR.wrap(e);
    } finally {
      DbUtil.close(out);
    }
    return file.getAbsolutePath();
  }
}
