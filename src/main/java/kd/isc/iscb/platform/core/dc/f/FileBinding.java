/*
 * Callback that takes a produced file, plus the size limit it accepts.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.IOException;

public interface FileBinding {
    void bind(File file) throws IOException;

    long maxFileSize();
}
