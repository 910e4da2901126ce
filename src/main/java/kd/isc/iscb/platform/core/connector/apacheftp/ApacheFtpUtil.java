/*
 * Static helpers that run directory and file operations on an already connected FTPClient.
 * Directory walks call changeWorkingDirectory one segment at a time starting from the root, so
 * they leave the client in the deepest directory reached. After most server commands,
 * checkReplyCode turns any reply that is not 2xx into an IscFtpException holding the path and the
 * server's text. Listings become FtpFile objects typed with sun.net FtpDirEntry types.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import sun.net.ftp.FtpDirEntry;

/**
 * apache-ftp util设计
 */
public class ApacheFtpUtil {

    public static List<FtpFile> list(FTPClient client,String path) throws IOException {
        // A missing directory raises an exception here instead of producing an empty list.
        if (!existDirectory(client,path)) {
            throw new IscFtpException(path + " not found Directory.");
        }
        List<FtpFile> files = new ArrayList<>(16);
        FTPFile[] ftpFiles = client.listFiles(path);
        checkReplyCode(client, path);
        for (FTPFile file : ftpFiles) {
            // The size and timestamp come from the server listing. The two other FtpFile fields
            // are left null.
            Date date = new Date(file.getTimestamp().getTimeInMillis());
            FtpFile ftp = new FtpFile(file.getName(), file.getSize(), null, null, date, getType(file));
            files.add(ftp);
        }
        return files;
    }

    public static FtpDirEntry.Type getType(FTPFile file) {
        // Anything that is not a regular file, symbolic links included, is reported as DIR.
        if (file.isFile()) {
            return FtpDirEntry.Type.FILE;
        }
        return FtpDirEntry.Type.DIR;
    }

    public static Object readFileContent(FTPClient client,PathInfo pathInfo, String fileName, long restartOffset) throws IOException {
        // The offset applies to the next transfer, so it must be set before retrieveFileStream.
        // The try-with-resources then closes the stream.
        client.setRestartOffset(restartOffset);
        try (InputStream inputStream = client.retrieveFileStream(pathInfo.getDirPath() + fileName)) {
            if (pathInfo.getFileType() == FileType.BIN) {
                return FtpUtil.readBytes(inputStream);
            } else {
                return FtpUtil.readString(pathInfo.getCharset(), inputStream);
            }
        }
    }

    public static void deleteFile(FTPClient client,String path) throws IOException {
        // The boolean that deleteFile returns is ignored. Failure is found through the reply code
        // instead.
        client.deleteFile(path);
        checkReplyCode(client, path);
    }

    public static void rmdir(FTPClient client,String dirPath) throws IOException {
        List<FtpFile> dirs = list(client,dirPath);
        if (dirs != null && dirs.size() > 0) {
            for (FtpFile apacheFtpFile : dirs) {
                String name = apacheFtpFile.getFileName();
                // Adds a separator only when one is needed. Both "/a" and "/a/" with the child "b"
                // give "/a/b".
                String childPath = dirPath + (dirPath.endsWith("/") ? "" : '/') + name;
                if (apacheFtpFile.getType() == FtpDirEntry.Type.DIR) {
                    // The "." and ".." entries are skipped so the recursion does not loop back to
                    // the current or parent directory.
                    if (!".".equals(name) && !"..".equals(name)) {
                        rmdir(client,childPath);
                    }
                } else {
                    deleteFile(client,childPath);
                }
            }
        }
        // Runs after all children are gone, because FTP servers generally refuse to remove a
        // directory that is not empty.
        client.removeDirectory(dirPath);
        checkReplyCode(client, dirPath);
    }

    public static void mkdir(FTPClient client, String dirPath) throws IOException {
        if (!dirPath.equals("/")) {
            // For "/a/b", split gives "", "a" and "b". The empty part is skipped, and "/a" and
            // then "/a/b" are built. A relative "a/b" is likewise built from the root.
            String[] dirs = dirPath.split("/");
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    childPath.append(childPath.toString().endsWith("/") ? "" : '/').append(dir);
                    // A segment is created only if changing into it fails, so directories that
                    // already exist are kept as they are.
                    if (!client.changeWorkingDirectory(childPath.toString())) {
                        if (!client.makeDirectory(childPath.toString())) {
                            checkReplyCode(client, dirPath);
                        }
                    }
                }
            }
        }
        // Checks the reply of the last command sent. For "/" this method sends nothing, so the
        // reply checked is the one from the caller's previous command.
        checkReplyCode(client, dirPath);
    }

    public static boolean existDirectory(FTPClient client,String dirPath) throws IOException {
        // "/" counts as present without contacting the server. Otherwise the first segment that
        // cannot be entered returns false.
        if (!dirPath.equals("/")) {
            String[] dirs = dirPath.split("/");
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    childPath.append(childPath.toString().endsWith("/") ? "" : '/').append(dir);
                    if (!client.changeWorkingDirectory(childPath.toString())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean existFile(FTPClient client,String dirPath,String fileName) throws IOException {
        FTPFile[] ftpFiles = client.listFiles(dirPath);
        for (FTPFile file : ftpFiles) {
            // Only a regular file with exactly this name matches, so a directory with the same
            // name does not.
            if (file.isFile()&&file.getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(FTPClient client,String dirPath) throws IOException {
        if(dirPath.lastIndexOf('/')==dirPath.length()-1){
            return existDirectory(client,dirPath);
        }else{
            // The path must contain a '/'. "/data/in.txt" splits into the directory "/data" and
            // the name "in.txt", and the file check runs only if the directory exists.
            String path=dirPath.substring(0,dirPath.lastIndexOf('/'));
            String fileName=dirPath.substring(dirPath.lastIndexOf('/')+1);
            return existDirectory(client,path)&&existFile(client,path,fileName);
        }
    }

    private static void checkReplyCode(FTPClient client, String dirPath) {
        // isPositiveCompletion accepts only 2xx reply codes.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IscFtpException(dirPath + " " + client.getReplyString());
        }
    }
}
