/*
 * Reads a file one row at a time, as a list of values.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.List;

public interface FileDirectReader {
    List<Object> readLine();

    void close();
}
