/*
 * Imports every solution package bundled as a nested zip under isc/iscb/solution in the archive
 * that holds the Stub.class resource. run first scans the archive to fix the total, then walks it
 * again and imports each matching entry through importSingle, which tallies success, omitted and
 * failed counts that the progress and summary methods read. Each nested zip is read by
 * uploadSolution: dts lines are collected, any logo entry is uploaded to the image file service,
 * and innerImport imports all but the last dts line before checking and importing the last one as
 * the solution itself. Every entry read is limited to 10 MiB.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;

public class SolutionResourceImportJob implements Job {
    public static final SolutionResourceImportJobFactory FACTORY = new SolutionResourceImportJobFactory();
    private String title;
    /**
     * Fixed prefix that selects which entries are imported; it is also the job parameter and the
     * input of the owner id hash.
     */
    private String _package = "isc/iscb/solution";
    /**
     * Simple name of the entry currently being visited, for progress display only; transient, so
     * it is not kept with the job.
     */
    private transient volatile String progress;
    private volatile int total;
    /**
     * The three counters sum to the processed count reported by getRealtimeProgress; each matched
     * entry increments exactly one of them.
     */
    private AtomicInteger success = new AtomicInteger(0);
    private AtomicInteger omitted = new AtomicInteger(0);
    private AtomicInteger failed = new AtomicInteger(0);
    private static final Log logger = LogFactory.getLog(SolutionResourceImportJob.class);

    public SolutionResourceImportJob(String title) {
        this.title = title;
    }

    /**
     * Owner id is the 64-bit murmur hash of the UTF-8 package path, so every import job of this
     * package shares one owner.
     */
    @Override
    public long getOwnerId() {
        return Hash.mur64(_package.getBytes(D.UTF_8));
    }

    @Override
    public String getParam() {
        return _package;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        return progress;
    }

    /**
     * Processed is success plus failed plus omitted, measured against the total fixed by scan
     * before importing starts.
     */
    @Override
    public Job.Progress getRealtimeProgress() {
        return new Job.Progress(total, success.get() + failed.get() + omitted.get(), progress);
    }

    /**
     * Each part ends with a full-width comma, and the failed and omitted parts appear only when
     * their count is above zero.
     */
    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("总数：").append(total).append("个，");
        sb.append("成功：").append(success).append("个，");
        if (failed.get() > 0) sb.append("失败：").append(failed).append("个，");
        if (omitted.get() > 0) sb.append("忽略：").append(omitted).append("，本地方案版本小于或等于当前系统版本。");
        // Swaps the final character for a full stop; for total 3 and success 3 the result is
        // "总数：3个，成功：3个。". When the omitted part is present its own trailing full stop is removed
        // and put back.
        sb.deleteCharAt(sb.length() - 1).append('。');
        return sb.toString();
    }

    /**
     * Locates Stub.class through the class loader; its URL is used to open the ZipFile whose
     * entries are scanned, and the assertion stops the job when the resource is absent.
     */
    public void run() {
        URL url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class");
        Assert.notNull(url, "集成云包isc-iscb-platform-res未找到Stub.class文件，请检查包是否部署正确。");
        try {
            // The archive is walked twice, first to count and then to import, and is closed only
            // after both passes; any IOException is rethrown through D.e.
            try (ZipFile zip = ClassInfo.getZipFile(url.toString())) {
                total = scan(zip);
                doImporting(zip);
            }
        } catch (IOException e) {
            throw D.e(e);
        }
    }

    /**
     * Progress is updated for every entry, matching or not, and the cancel check runs before each
     * matching import, so a cancel signal ends the loop rather than counting as a failure.
     */
    private void doImporting(ZipFile zip) {
        Enumeration<? extends ZipEntry> it = zip.entries();
        while (it.hasMoreElements()) {
            String name = it.nextElement().getName();
            progress = name.substring(name.lastIndexOf('/') + 1);
            if (isRequiredResource(name)) {
                SignalManager.checkCancelSignal();
                // The nested zip is read through the class loader by its entry name, not from the
                // open ZipFile.
                URL res = this.getClass().getClassLoader().getResource(name);
                importSingle(name, res);
            }
        }
    }

    /**
     * Every exception, including one from opening the stream or a null resource, is caught here,
     * counted as failed and logged, so one bad package does not stop the others.
     */
    private void importSingle(String name, URL res) {
        try (ZipInputStream in = new ZipInputStream(res.openStream())) {
            UploadState state = uploadSolution(in);
            if (UploadState.SUCCESS == state) {
                success.incrementAndGet();
            } else if (UploadState.OMITTED == state) {
                omitted.incrementAndGet();
            } else {
                // Any state other than SUCCESS or OMITTED is turned into an exception so the catch
                // below counts it as failed.
                throw new IscBizException("导入方案[" + name + "]失败。");
            }
        } catch (Exception e) {
            failed.incrementAndGet();
            logger.error("导入解决方案[" + name + "]出错。" + StringUtil.getCascadeMessage(e), e);
        }
    }

    public static enum UploadState {
        /**
         * 成功上传
         */
        SUCCESS,
        /**
         * 上传失败
         */
        FAILED,
        /**
         * 本地方案版本小于或等于当前系统版本，忽略
         */
        OMITTED;
    }

    /**
     * Reads the zip entry by entry: a .dts entry replaces the lines collected so far, so only the
     * last one counts, and an entry whose name contains logo is uploaded and its URL kept. Both
     * are passed to innerImport once all entries are read.
     */
    public static UploadState uploadSolution(ZipInputStream in) throws Exception {
        ZipEntry entry = null;
        List<String> dts = Collections.emptyList();
        String logoURL = null;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                String name = entry.getName();
                if (name.endsWith(".dts")) {
                    dts = parseDtsFile(in);
                } else if (name.contains("logo")) {
                    logoURL = uploadLogoToFileServer(new ImageInputStream(in), entry);
                }
            }
        }
        return innerImport(dts, logoURL);
    }

    /**
     * Counts every byte read through the single-byte read and stops at 10 MiB; the inherited array
     * reads go through this read one byte at a time, so the logo upload loop is limited too.
     */
    static class ImageInputStream extends InputStream {
        private InputStream in;
        private int count = 0;

        ImageInputStream(InputStream input) {
            this.in = input;
        }

        @Override
        public int read() throws IOException {
            checkSize(++count);
            return in.read();
        }
    }

    /**
     * Buffers the whole logo in memory, then uploads it under an image path built from tenant,
     * account, the iscb app, the solution form and a fresh generated id, returning the URL the
     * service gives back.
     */
    private static String uploadLogoToFileServer(InputStream in, ZipEntry entry) throws IOException {
        String fileName = entry.getName();
        // Keeps the name from the last occurrence of logo on, so "img/logo.png" becomes
        // "logo.png".
        String simpleName = fileName.substring(fileName.lastIndexOf("logo"));
        String path = null;
        String url = null;
        long randId = IDService.get().genLongId();
        path = FileNameUtils.getImageFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                "iscb", "isc_solution_center_m", randId, simpleName);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = in.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
            FileItem fileItem = new FileItem(fileName, path,
                    new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
            // Asks the file service to create a new file when the path already exists.
            fileItem.setCreateNewFileWhenExists(true);
            url = FileServiceFactory.getImageFileService().upload(fileItem);
            logger.info("upload image " + fileName + " success. path: " + path + "; url: " + url);
            return url;
        }
    }

    @SuppressWarnings("unchecked")
    private static UploadState innerImport(List<String> dts, String logoURL) {
        if (dts.isEmpty()) {
            throw new KDBizException("压缩文件中获取的方案（dts文件）内容为空，无法加载，请确保方案zip包完整。");
        }
        if (dts.size() > 1) {
            ImportDynamicObject.innerImport(dts.subList(0, dts.size() - 1));
        }
        String solution = dts.get(dts.size() - 1);
        Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(solution);
        String entity = D.s(dtMap.get("$entityname"));
        // A missing $entityname passes; any other entity than the two solution forms fails with
        // that entity's display name.
        if (entity != null && !("isc_solution_center_m".equals(entity) || "isc_solution_center".equals(entity))) {
            String name = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
            throw new IscBizException("dts文件类型不是[解决方案]，而是[" + name + ']');
        }
        // The uploaded logo URL replaces the logo value carried in the dts.
        if (logoURL != null) {
            dtMap.put("logo", logoURL);
        }
        // The deployed flag is dropped so an imported solution never arrives marked as deployed.
        dtMap.remove("is_deployed");
        // SolutionUtil.isOmitted decides whether to skip; the omitted summary text says that
        // happens when the local version is not newer than the current system one.
        if (SolutionUtil.isOmitted(dtMap)) {
            return UploadState.OMITTED;
        }
        ImportDynamicObject.innerImport(Json.toString(dtMap));
        return UploadState.SUCCESS;
    }

    /**
     * Splits the current entry's bytes into lines at each '\n' byte and decodes each line as
     * UTF-8; reading stops at the end of that entry, not the whole zip.
     */
    private static List<String> parseDtsFile(InputStream input) throws Exception {
        List<String> dts = new ArrayList<>();
        int size = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
        for (int temp = input.read(); temp >= 0; temp = input.read()) {
            size++;
            checkSize(size);
            // A newline with nothing buffered adds an empty string, so blank lines are kept as
            // entries.
            if (temp != '\n') {
                buffer.write(temp);
            } else {
                dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                buffer = new ByteArrayOutputStream(2048);
            }
        }
        // A last line without a trailing newline is still added, but only if it has at least one
        // byte.
        if (buffer.size() > 0) {
            dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
        return dts;
    }

    /**
     * 10 * 1024 * 1024 is 10485760 bytes; the count passed in is checked after increment, so byte
     * 10485761 throws.
     */
    private static void checkSize(int size) {
        if (size > 10 * 1024 * 1024) {
            throw new IscBizException("压缩包内文件大小超过了10M");
        }
    }

    /**
     * Counts the same entries doImporting will import, using the same test, so total matches the
     * number of import attempts.
     */
    private int scan(ZipFile zip) {
        Enumeration<? extends ZipEntry> it = zip.entries();
        int total = 0;
        while (it.hasMoreElements()) {
            String name = it.nextElement().getName();
            if (isRequiredResource(name)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Only entries ending in .zip under the package prefix match; "isc/iscb/solution/a.zip"
     * matches, the directory entry "isc/iscb/solution/" does not.
     */
    private boolean isRequiredResource(String name) {
        return name.endsWith(".zip") && name.startsWith(_package);
    }
}
