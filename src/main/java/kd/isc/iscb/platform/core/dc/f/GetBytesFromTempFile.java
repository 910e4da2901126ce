/*
 * Collects each bound file into a caller-supplied list as a complete byte array. The size limit
 * comes from DataFileUtils and is fixed when the object is built.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.isc.iscb.util.script.misc.HttpDownloadFile;

/**
 * 将临时文件转换为字节数组
 */
public class GetBytesFromTempFile implements FileBinding {
    private List<byte[]> files;
    private long maxFileSize;

    public GetBytesFromTempFile(List<byte[]> files) {
        // The caller's list is filled in place, and each bind call adds one element.
        this.files = files;
        this.maxFileSize = DataFileUtils.getMaxFileSize();
    }

    @Override
    public void bind(File file) throws IOException {
        try (InputStream in = new FileInputStream(file);) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {  //创建字节数组输出流
                // Copies the whole file into memory and passes the stored limit to the copy.
                HttpDownloadFile.copyStream(in, baos, this.maxFileSize);
                files.add(baos.toByteArray());
            }
        }
    }

    @Override
    public long maxFileSize() {
        return this.maxFileSize;
    }
}
