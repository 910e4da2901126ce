/*
 * Describes one FTP directory entry, built from a sun.net.ftp FtpDirEntry or from raw values, and
 * flattens it into a map keyed by the public constants. FtpUtil derives the name and the extension
 * from the raw entry name, and the time is stored as yyyy-MM-dd HH:mm:ss text. Content is carried
 * only when it is supplied.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

import sun.net.ftp.FtpDirEntry;

public class FtpFile {
    /**
     * Keys used by toMap; the entry type goes under the literal key "type", which has no constant.
     */
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_EXT = "fileExt";
    public static final String MODIFY_TIME = "modifyTime";
    public static final String FILE_CONTENT = "fileContent";

    private String fileName;
    private final long fileSize;
    private final String fileExt;
    private final String fileType;
    private final Object fileContent;
    private final String modifyTime;
    private final FtpDirEntry.Type type;

    public FtpFile(FtpDirEntry ftpFile) {
        this(ftpFile.getName(), ftpFile.getSize(), null, null, ftpFile.getLastModified(), ftpFile.getType());
    }

    public FtpFile(FtpDirEntry ftpFile, Object fileContent) {
        this(ftpFile.getName(), ftpFile.getSize(), null, fileContent, ftpFile.getLastModified(), ftpFile.getType());
    }

    /**
     * The throwable is not stored, so this builds the same object as the one-argument form.
     */
    public FtpFile(FtpDirEntry ftpFile, Throwable e) {
        this(ftpFile.getName(), ftpFile.getSize(), null, null, ftpFile.getLastModified(), ftpFile.getType());
    }

    public FtpFile(String fileName, long fileSize, String fileType, Object fileContent, Date lastModified, FtpDirEntry.Type type) {
        // The name and the extension both come from the raw argument, so setFileName later changes
        // only the name and leaves fileExt as it was first derived.
        this.fileName = FtpUtil.getName(fileName);
        this.fileSize = fileSize;
        this.fileExt = FtpUtil.getSuffix(fileName);
        this.fileType = fileType;
        this.fileContent = fileContent;
        this.modifyTime = D.format(lastModified, "yyyy-MM-dd HH:mm:ss");
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getFileType() {
        return fileType;
    }

    public Object getFileContent() {
        return fileContent;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public FtpDirEntry.Type getType() {
        return type;
    }

    /**
     * Puts the given content under fileContent, a key toMap() never sets, so nothing is
     * overwritten; the stored content field is not used.
     */
    public Map<String, Object> toMap(Object fileContent) {
        Map<String, Object> map = toMap();
        map.put(FILE_CONTENT, fileContent);
        return map;
    }

    /**
     * Holds five entries and leaves out both the stored fileContent and fileType.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(5);
        map.put(FILE_NAME, fileName);
        map.put(FILE_SIZE, fileSize);
        map.put(FILE_EXT, fileExt);
        map.put(MODIFY_TIME, modifyTime);
        map.put("type", type);
        return map;
    }
}
