/*
 * Reads a source stream to its end into memory during construction, then serves every read from
 * that byte copy; if copying fails, the source is marked as errored and the error is rethrown.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 流数据临时保存在内存中，适用于数据量小的场景
 * */
public class TempByteArrayInputStream extends AbstractInputStream {

    public TempByteArrayInputStream(AbstractInputStream in, int size) throws Exception {
        initByteArrayInputStream(in, size);
    }

    private InputStream input;

    @Override
    public void markError() {
        // do nothing
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    private void initByteArrayInputStream(AbstractInputStream in, int size) throws IOException {
        // size is only the initial buffer capacity; the buffer grows past it when the source is
        // longer.
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);){
            byte[] data = new byte[8192];
            int len;
            while ((len = in.read(data)) > -1) {
                buffer.write(data, 0, len);
            }
            this.input = new ByteArrayInputStream(buffer.toByteArray());
        }catch(Throwable e) {
            in.markError();
            throw e;
        }
    }

}
