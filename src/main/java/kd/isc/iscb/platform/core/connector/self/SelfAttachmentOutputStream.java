/*
 * Collects written bytes in a temporary file and, on close, uploads that file through
 * AttachmentUtil.saveTempToFileServer under an id generated at construction. Because the id exists
 * before any bytes are written, getAttachmentId can be called at any time. The temporary file is
 * deleted on close whether the upload succeeds or fails.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractOutputStream;

public class SelfAttachmentOutputStream extends AbstractOutputStream {

    private File tempFile;
    private OutputStream out;
    private Map<String, Object> attachInfo;
    private long attachId;

    SelfAttachmentOutputStream(File file, Map<String, Object> attachInfo) throws FileNotFoundException {
        // The 512 KB buffer groups the single-byte writes into large file writes.
        this.out = new BufferedOutputStream(new FileOutputStream(file), 512 * 1024); // 512K缓冲
        this.attachId = IDService.get().genLongId();
        this.tempFile = file;
        this.attachInfo = attachInfo;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void close() throws IOException {
        try {
            // The buffered stream must be closed first, so that all bytes reach the file before it
            // is reopened for upload and before its length is read.
            out.close();
            try (InputStream input = new FileInputStream(tempFile)) {
                AttachmentUtil.saveTempToFileServer(input, attachId, attachInfo, tempFile.getName(), tempFile.length());
            }
        } finally {
            FileUtil.delete(tempFile.getAbsolutePath());
        }
    }

    @Override
    public String getAttachmentId() {
        return D.s(attachId);
    }

    @Override
    public void markError() {
    }

}
