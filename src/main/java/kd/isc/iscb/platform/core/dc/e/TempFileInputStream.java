/*
 * Drains a source stream into a temporary file of the given type, then serves reads from a
 * buffered stream over that file. tempFile is set only after the copy succeeds, and
 * close(OutputStream, File) relies on that: on failure it deletes the partial file, on success it
 * keeps it for reading. Closing this stream closes the file input and then deletes the file.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 把原始的流数据写入文件，再通过 FileInputStream 读取此流
 * */
public class TempFileInputStream extends AbstractInputStream {
    TempFileInputStream(AbstractInputStream in, String type) throws Throwable {
        initTempFileInputStream(in, type);
    }
    private void initTempFileInputStream(AbstractInputStream in, String type) throws Throwable {
        File file = AttachmentUtil.createTempFile(type);
        BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(file));
        try {
            saveToTempFile(in, buffer);
            this.tempFile = file;
        } catch (Throwable e) {
            in.markError();
            throw e;
        }finally {
            close(buffer, file);
        }
        this.input = new BufferedInputStream(new FileInputStream(tempFile));
    }
    private void saveToTempFile(AbstractInputStream in, BufferedOutputStream buffer) throws IOException {
        int len, total = 0;
        byte[] data = new byte[BUFFER_SIZE];
        while ((len = in.read(data)) > -1) {
            total += len;
            // BUFFER_SIZE << 8 is 2,097,152 bytes, so the cancel check runs when the running total
            // lands on an exact multiple of that, e.g. after every 256 full 8192-byte reads.
            if (total % (BUFFER_SIZE << 8) == 0) {
                SignalManager.checkCancelSignal();
            }
            buffer.write(data, 0, len);
        }
    }
    public void close(OutputStream out, File file) throws Throwable {
        if (out != null){
            out.close();
        }
        if (tempFile == null) {
            FileUtil.delete(file);
        }
    }
    private InputStream input;
    private File tempFile;
    private static final int BUFFER_SIZE = 8192;

    @Override
    public void markError() {
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            if (tempFile != null) {
                FileUtil.delete(tempFile);
            }
        }
    }
}
