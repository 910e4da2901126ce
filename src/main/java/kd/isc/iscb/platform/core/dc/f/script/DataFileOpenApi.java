/*
 * Static entry points that run data file jobs for scripts. Export is synchronous: a job is created
 * from the trigger and parameters and exported in the calling thread, then the URLs of its
 * attached export files are read back. Import creates a job, uploads the given bytes to the file
 * server and binds them to the job as an attachment. Only after that does it start the job
 * asynchronously. getBytes reads a stored file back into a byte array, passing on a size limit.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.HttpDownloadFile;

public class DataFileOpenApi {

    /**
     * The result holds the source URLs of the files the export attached to its job, in the order
     * the attachment panel lists them.
     */
    public static List<String> executeExportDataTrigger(DynamicObject trigger, Map<String, Object> params, DataFileUtils.InitType type) {
        // 同步执行数据导出方案
        long jobId = DataFileOpenApi.syncExport(trigger, params, type);
        // 获取导出文件地址
        return getFileBytesList(jobId);
    }

    public static long syncExport(DynamicObject trigger, Map<String, Object> params, DataFileUtils.InitType type) {
        // 创建数据导出任务
        DynamicObject job = DataFileUtils.createDataFileJob(trigger, params, type, DataFileAction.EXPORT);
        // A null job means a job for this trigger is already running, so a second concurrent
        // export is refused.
        if (job == null) {
            throw new IscBizException("数据导出任务[" + trigger.get("number") + "]正在执行，必须结束后才能再次执行。");
        }
        ExportDataFileJob dataFileJob = new ExportDataFileJob(job);
        // export runs in the calling thread before the id is returned, so the attachments are read
        // only after it ends.
        dataFileJob.export();
        return D.l(job.getPkValue());
    }

    /**
     * The job's primary key is returned right after the job is started; its progress can be polled
     * through its state.
     */
    public static Object asyncImport(DynamicObject trigger, Object data, String fileName, DataFileUtils.InitType type) {
        // 导入文件至文件服务器并创建任务
        DynamicObject job = createJobAndAttachFile(trigger, data, fileName, type);
        // 异步执行数据导入任务
        DataFileAction.IMPORT.startJob(job);
        return job.getPkValue();
    }

    private static DynamicObject createJobAndAttachFile(DynamicObject trigger, Object data, String fileName, DataFileUtils.InitType type) {
        //创建任务
        DynamicObject job = createJob(trigger, DataFileAction.IMPORT, type);
        //上传文件
        return attachFile(job, data, fileName);
    }

    public static DynamicObject createJob(DynamicObject trigger, DataFileAction action, DataFileUtils.InitType type)
    {
        return createJob(null, trigger, action, type);
    }

        /**
         * The three-argument overload passes a null name here; no trigger parameters are given for
         * jobs created this way.
         */
        public static DynamicObject createJob(String jobName, DynamicObject trigger, DataFileAction action, DataFileUtils.InitType type) {
        DynamicObject job = DataFileUtils.createDataFileJob(jobName, trigger, null, type, action);
        if (job == null) {
            throw new IscBizException("数据导入任务[" + trigger.get("number") + "]正在执行，必须结束后才能再次执行。");
        }
        return job;
    }

    public static DynamicObject attachFile(DynamicObject job, Object data, String fileName) {
        //上传文件并绑定数据
        List<Map<String, String>> urlList = uploadFileToServer(data, job, fileName);
        // The uploaded file's properties are bound to the job's primary key as its attachment.
        DataFileUtils.bindingAttachments(urlList, job.getPkValue());
        return job;
    }

    /**
     * 将字节数组上传至文件服务器
     * 返回上传文件的属性信息
     *
     * @param param
     * @param job
     */
    private static List<Map<String, String>> uploadFileToServer(Object param, DynamicObject job, String fileName) {
        // Anything other than a byte array is reported as an argument error for parameter 1.
        if (!(param instanceof byte[])) {
            throw DataFileError.DATA_FILE_ARGUMENT_ERR.create("1", "byte数组");
        }
        // Without a name the job's name is used, and the job's file type is always appended, e.g.
        // name "orders" with type "xlsx" gives "orders.xlsx".
        if (fileName == null) {
            fileName = job.getString("name");
        }
        fileName += "." + job.getString("filetype");
        byte[] bs = (byte[]) param;
        try (InputStream in = new ByteArrayInputStream(bs)) {
            String url = DataFileUtils.uploadFileToServer(in, fileName);
            //设置文件属性
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("file_type", job.getString("filetype"));
            urlMap.put("file_name", fileName);
            // file_size is the byte length written as a string.
            urlMap.put("file_size", D.s(bs.length));
            urlMap.put("upload_url", url);
            // A single upload yields a one-element list, which is the form bindingAttachments
            // receives.
            return Collections.singletonList(urlMap);
        } catch (IOException e) {
            throw new IscBizException("将字节数据持久化到文件服务器失败", e);
        }
    }

    /**
     * 获取指定job的导出文件地址
     *
     * @param jobId 任务ID
     * @return 文件地址列表
     */
    public static List<String> getFileBytesList(long jobId) {
        // This reads the "export_files" attachment panel of the export job entity. Each entry's
        // srcUrl becomes one result string, so an empty panel yields an empty list.
        List<Map<String, Object>> attachmentInfo = AttachmentUtil.getAttachmentPanelList("isc_export_file_job", jobId, "export_files");
        List<String> result = new ArrayList<>(attachmentInfo.size());
        for (Map<String, Object> attachment : attachmentInfo) {
            result.add(D.s(attachment.get("srcUrl")));
        }
        return result;
    }

    /**
     * 读取文件服务器上的文件内容
     *
     * @param fileUrl
     * @return 文件字节数组
     */
    public static byte[] getBytes(String fileUrl, long maxFileSize) {
        byte[] bytes;
        try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The caller's size limit is passed on to the copy.
            HttpDownloadFile.copyStream(is, baos, maxFileSize);
            bytes = baos.toByteArray();
        } catch (IOException e) {
            // An IOException from opening, reading or closing the streams is wrapped as a data
            // file stream error.
            throw DataFileError.DATA_FILE_STREAM_ERR.wrap(e);
        }
        return bytes;
    }
}
