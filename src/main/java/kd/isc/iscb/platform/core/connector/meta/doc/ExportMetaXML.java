/*
 * Renders a metadata object's prepared info map into an XML template on the classpath and hands
 * the result to the form view as a download. export reads the template resource and parses it with
 * a context that declares one variable, info. It translates the template against the info map,
 * writes the text to a temporary file, and downloads that file under a name derived from the
 * metadata object with a .doc suffix. Both fields are set once in the constructor and only read
 * during export.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

public class ExportMetaXML extends AbstractFormPlugin implements Const {
    private final DynamicObject meta;
    /**
     * Template data bound under the key info when the template is translated.
     */
    private final Map<String, Object> info;

    public ExportMetaXML(DynamicObject meta, Map<String, Object> info) {
        this.meta = meta;
        this.info = info;
    }

    public void export(IFormView view) {
        String fileName = getFileName();
        export(view, fileName);
    }

    private String getFileName(){
        return "xml/metaEntity.xml";
    }

    private void export(IFormView view, String filename) {
        exportApiWord(view, filename);
    }

    private void exportApiWord(IFormView view, String fileName) {
        File file = getWordFile(fileName);
        ExportAndImportFormUtil.download(view, file.getAbsolutePath(), ExportAndImportFormUtil.getDownloadFileName(meta) + ".doc");
    }

    private File getWordFile(String fileName) {
        String xml = readXml(fileName);

        HashMap<String, Object> ctx = new HashMap<>(1);
        // The parse context declares info as a reference, and translate later supplies the real
        // map under the same key, so the two keys have to stay equal.
        ctx.put(INFO, Reference.create(INFO));
        Format format = Format.parse(xml, ctx);

        Map<String, Object> data = new HashMap<>(1);
        data.put(INFO, info);
        String result = format.translate(data);
        return outputXml(result);
    }

    private String readXml(String fileName) {
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(fileName);
        // A missing resource is reported as a business exception here instead of failing later
        // inside the reader.
        if (in == null) {
            throw new IscBizException("未找到资源文件！");
        }
        String xml;
        try {
            xml = FileUtil.read(in);
        } finally {
            // Closing in finally releases the resource stream even when reading throws.
            DbUtil.close(in);
        }
        return xml;
    }

    private File outputXml(String string) {
        File file = DocFileUtil.newTempXmlFile();
        OutputStream out = null;
        try {
            // The rendered text is written as UTF-8. An IOException is wrapped in the
            // output-writer error, and the stream is closed either way.
            out = Files.newOutputStream(file.toPath());
            out.write(string.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(out);
        }
    }
}
