/*
 * Delivers a finished export file to the attachment file service and records it as an attachment
 * of an export job, zipping it first when compression is on. With compression, bind zips the file
 * into a temp folder under the user's home, uploads it under a .zip name and then deletes the
 * local zip. Without compression, the file is uploaded as is, under a timestamped name built from
 * the base name and the configured file type. Each upload generates one ID, which is used both in
 * the storage path and as the ID of the attachment record.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExportJobFileBinding implements FileBinding {
    private Object jobId;
    private long maxFileSize;
    private String fileType;
    private String fileName;
    private boolean isCompress;
    /**
     * Timestamp pattern appended to every uploaded name built by getFileName on this instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public ExportJobFileBinding(Object jobId, String fileType, String fileName, long maxFileSize, boolean isCompress) {
        this.jobId = jobId;
        // Stored in bytes because the argument is multiplied by 1024 twice, so 10 becomes
        // 10485760.
        this.maxFileSize = maxFileSize * 1024 * 1024;
        this.fileType = fileType;
        this.fileName = fileName;
        this.isCompress = isCompress;
    }

    @Override
    public void bind(File file) throws IOException {
        if (isCompress)
            compressFileAndUploadToServer(file);
        else
            uploadToFileServer(file, getFileName(fileType));
    }

    /**
     * 压缩文件并上传到附件控件
     */
    private void compressFileAndUploadToServer(File file) {
        String zipPath = System.getProperty("user.home") + File.separator + "downloads" + File.separator + "temp";
        FileUtil.checkFilePath(zipPath);
        String path = null;
        try {
            // The zip is named from the raw base name plus a generated ID; the timestamped name is
            // applied only to the uploaded copy.
            path = compressFile(file.getAbsolutePath(), zipPath, fileName);
            uploadToFileServer(new File(path), getFileName("zip"));
        } catch (IOException e) {
            throw new IscBizException(e);
        } finally {
            // Runs whether the upload succeeded or failed, so the local zip does not stay in the
            // temp folder.
            FileUtil.delete(path);
        }
    }

    @Override
    public long maxFileSize() {
        return maxFileSize;
    }

    private String getFileName(String fileType) {
        // Special characters are removed from the base name before the timestamp and extension are
        // added, giving for example Orders_<yyyy-MM-dd_HH-mm-ss>.zip.
        return FileUtil.replaceSpeChar(fileName) + "_" + dateFormat.format(new Date()) + "." + fileType;
    }

    private void uploadToFileServer(File file, String fileName) throws IOException {
        // This one ID goes into the storage path and also becomes the attachment record's ID,
        // which ties the stored file to its row.
        long randId = IDService.get().genLongId();
        String appId = "iscb";
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), appId, "isc_export_file_job", randId, fileName);
        try (InputStream input = new FileInputStream(file)) {
            FileItem fileItem = new FileItem(fileName, path, input);
            // Lets the file service create a new file when one already exists at the computed
            // path.
            fileItem.setCreateNewFileWhenExists(true);
            String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            DynamicObject attachment = DataFileUtils.assignAttachmentValue(randId, fileName, fileType, file.length(), url, "目标文件");
            // Bill type, panel key and finterid together place the row in this job's export_files
            // attachment panel.
            attachment.set("fbilltype", "isc_export_file_job");
            attachment.set("fattachmentpanel", "export_files");
            attachment.set("finterid", this.jobId);
            attachment.set("fmodifymen", RequestContext.get().getUserId());
            attachment.set("fmodifytime", D.t(new Date()));
            SaveServiceHelper.save(new DynamicObject[]{attachment});
        }
    }

    private String compressFile(String file, String zipPath, String zipName) throws IOException {
        File zipFile = createZipFile(zipPath, zipName);
        try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zipOutputStream = new ZipOutputStream(fos)) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // The entry keeps only the last path segment, so /tmp/out/data.xlsx is stored as
                // data.xlsx.
                ZipEntry zipEntry = new ZipEntry(file.substring(file.lastIndexOf(File.separator) + 1));
                zipOutputStream.putNextEntry(zipEntry);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            // A half-written zip is deleted before the failure is rethrown.
            FileUtil.delete(zipFile.getAbsolutePath());
            throw e;
        }
        return zipFile.getAbsolutePath();
    }

    private File createZipFile(String path, String zipName) throws IOException {
        // The generated ID suffix keeps zips with the same base name apart; if the file still
        // exists, createNewFile returns false and the export stops with an exception.
        File zipFile = new File(path + File.separator + zipName + "_" + IDService.get().genLongId() + ".zip");
        if (!zipFile.getParentFile().exists())
            zipFile.getParentFile().mkdirs();
        boolean created = zipFile.createNewFile();
        if (!created)
            throw new IscBizException("zip文件" + zipFile.getAbsolutePath() + "已存在!");
        return zipFile;
    }
}
