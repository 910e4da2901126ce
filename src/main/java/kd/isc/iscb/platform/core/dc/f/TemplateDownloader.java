/*
 * Puts a template file into the temporary file cache and opens the resulting download URL in the
 * given form view.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 下载excel模板文件
 */
public class TemplateDownloader implements FileBinding {
    private static Log logger = LogFactory.getLog(TemplateDownloader.class);
    private IFormView view;
    private String fileName;

    public TemplateDownloader(IFormView view, String fileName) {
        this.view = view;
        this.fileName = fileName;
    }

    @Override
    public void bind(File file) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);  // 字节输入流
            // The stream is handed to the cache together with the file name and 1800; the URL
            // returned for it is what the view opens.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800);     // 存入临时文件缓存，返回下载路径
            view.openUrl(urls);
        } catch (IOException e) {
            // A read or cache failure is rethrown together with the file's path.
            throw new IscBizException("从" + file.getAbsolutePath() + "地址下载文件失败！", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure while closing is only logged, so it cannot hide the result of the
                    // main step.
                    logger.warn(e);
                }
            }
        }
    }

    @Override
    public long maxFileSize() {
        // Returns 0 and sets no limit of its own.
        return 0;
    }
}
