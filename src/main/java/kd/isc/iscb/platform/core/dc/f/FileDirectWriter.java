/*
 * Writes rows to a file one at a time; also offers commit and close.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.List;

public interface FileDirectWriter {
    void writeLine(List<Object> line);

    void close();

    void commit();
}
