/*
 * Holder that pairs an iText Document with the path of the file it writes to, plus a name that the
 * export sets to the API number.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.lowagie.text.Document;

/**
 * @Description 简单维护了文档的一些属性
 **/
public class Pdf {
    private String path;
    private Document _pdf;

    /**
     * Null until setName is called.
     */
    private String name;

    public static Pdf create(String path, Document pdf) {
        return new Pdf(path, pdf);
    }


    public Pdf(String path, Document pdf) {
        this.path = path;
        this._pdf = pdf;
    }

    public String getPath() {
        return this.path;
    }

    public Document getPdf() {
        return this._pdf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


}
