/*
 * Static entry points for FTP operations that validate arguments before delegating to the
 * connection wrapper or FtpUtil. Every operation first rejects a null connection, and those that
 * name a file also reject an empty file name, both by throwing IscFtpException. Uploads are turned
 * into an InputStream before they reach the wrapper.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.util.misc.StringUtil;

import sun.net.ftp.FtpDirEntry;

/**
 * 封装Ftp命令
 * 负责命令的参数校验
 * 参数转换
 */
public class FtpCommand {

    public static List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, FtpDirEntry.Type type) {
        checkCn(cn);
        return FtpUtil.getFtpFileMap(cn, dirPath, type);
    }

    public static Object get(FtpConnectionWrapper cn, PathInfo pathInfo, String fileName, long restartOffset) {
        checkCn(cn);
        checkFileName(fileName);
        return cn.get(pathInfo, fileName, restartOffset);
    }

    public static boolean put(FtpConnectionWrapper cn, String dirPath, String fileName, Object fileContent, boolean isUpdate) {
        checkCn(cn);
        checkFileName(fileName);
        return putFile(cn, dirPath, fileName, fileContent, isUpdate);
    }

    public static boolean delete(FtpConnectionWrapper cn, String dirPath, String fileName) {
        checkCn(cn);
        checkFileName(fileName);
        // The path is PathInfo.getDirPath's form of the directory followed directly by the name;
        // no separator is added here.
        return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
    }

    /**
     * Only the connection is checked; dirPath reaches the wrapper unvalidated, as in mkdir.
     */
    public static boolean rmdir(FtpConnectionWrapper cn, String dirPath) {
        checkCn(cn);
        return cn.rmdir(dirPath);
    }

    public static boolean mkdir(FtpConnectionWrapper cn, String dirPath) {
        checkCn(cn);
        return cn.mkdir(dirPath);
    }

    private static boolean putFile(FtpConnectionWrapper cn, String dirPath, String fileName, Object fileContent, boolean isUpdate) {
        // A stream supplied by the caller is uploaded as is and is not closed here; failures on
        // this branch are not wrapped.
        if (fileContent instanceof InputStream) {
            return cn.put(dirPath, fileName, (InputStream)fileContent, isUpdate);
        }

        // Other content is converted to a stream that try-with-resources closes after the upload,
        // and any Throwable from conversion, upload or close becomes an IscFtpException.
        try (InputStream in = FtpUtil.getFileStream(fileContent)) {
            return cn.put(dirPath, fileName, in, isUpdate);
        } catch (Throwable t) {
            throw new IscFtpException(t);
        }
    }

    private static void checkCn(FtpConnectionWrapper cn) {
        if (cn == null) {
            throw new IscFtpException("FTP连接不能为空。");
        }
    }

    private static void checkFileName(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException("文件名不能为空。");
        }
    }

}
