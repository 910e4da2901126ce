/*
 * Wraps another ObjectReader: read and close are passed through to it, while getTotalCount returns
 * the count fixed at construction instead of asking the wrapped reader.
 */
package kd.isc.iscb.platform.core.datacomp.builder;

import kd.isc.iscb.util.io.ObjectReader;

public class TableObjectReader<O extends Object> implements ObjectReader<O> {
    private ObjectReader<O> reader;
    private int count;

    public TableObjectReader(ObjectReader<O> reader, int count) {
        this.reader = reader;
        this.count = count;
    }

    @Override
    public int getTotalCount() {
        return count;
    }

    @Override
    public O read() {
        return reader.read();
    }

    @Override
    public void close() {
        reader.close();
    }

}
