/*
 * Iterates the source URLs of the files attached to an import job's import_file_pane panel. The
 * list is loaded once, in the constructor.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;

public class ImportJobFileIterator implements FileIterator {
    private List<Map<String, Object>> attachments;
    private AtomicInteger index = new AtomicInteger(0);

    public ImportJobFileIterator(Object jobId) {
        attachments = AttachmentUtil.getAttachmentPanelList("isc_import_file_job", jobId, "import_file_pane");
    }

    @Override
    public String nextURL() {
        // Hands out the attachments' srcUrl values in list order, then returns null once all of
        // them have been used.
        if (index.get() < attachments.size()) {
            Map<String, Object> map = attachments.get(index.getAndIncrement());
            return D.s(map.get("srcUrl"));
        }
        return null;
    }
}
