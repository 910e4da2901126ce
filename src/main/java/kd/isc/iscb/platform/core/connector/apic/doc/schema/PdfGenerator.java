package kd.isc.iscb.platform.core.connector.apic.doc.schema;

/**
 * @Description: pdf 生成器
 */
public interface PdfGenerator {
    /**
     * 生成 pdf 文档
     */
    void generatePdf();
}
