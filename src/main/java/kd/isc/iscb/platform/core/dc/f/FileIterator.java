/*
 * Gives file URLs one by one and may throw IOException.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;

public interface FileIterator {
    String nextURL() throws IOException;
}
