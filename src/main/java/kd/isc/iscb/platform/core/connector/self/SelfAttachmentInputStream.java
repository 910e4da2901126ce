/*
 * Wraps another input stream, passing single-byte reads to it and closing it after the parent's
 * close, even when the parent's close throws; markError does nothing.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.io.AbstractInputStream;

public class SelfAttachmentInputStream extends AbstractInputStream {

    private InputStream input;

    public SelfAttachmentInputStream(InputStream input) {
        this.input = input;
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public void markError() {
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            input.close();
        }
    }

}
