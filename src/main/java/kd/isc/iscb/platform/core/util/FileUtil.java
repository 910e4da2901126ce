/*
 * Helpers for file names and local temporary files used by export and download code. Names are
 * cleaned either by a regex or by a fixed list of characters. Local paths are built under
 * user.home/downloads/temp with the default suffix .dts. Deletion handles single paths, lists and
 * File objects, and deleteAll removes whole trees. getLocalPath, delete(String) and checkDirectory
 * first pass the path to the util-module checkFilePath before touching the disk.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {
    /**
     * Matches whitespace plus \ / : * ? " < > | @ # $ % ^ ! & ` and the single quote. Parentheses,
     * underscores, hyphens and dots are kept.
     */
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern
            .compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String SUFFIX = ".dts";// 文件后缀名
    private static Log logger = LogFactory.getLog(FileUtil.class);
    /**
     * The characters removed by replaceSpeChar. Unlike ILLEGAL_CHAR_PATTERN, this list includes +
     * and = but not whitespace.
     */
    private static String[] speChar = new String[] { "+", "/", "?", "%", "#", "&", "=" };

    /**
     * 移除文件名中非法字符
     * 
     * @param fileName
     * @return
     */
    public static String removeIllegalChar(String fileName) {
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
        // Example: "a b/c?.dts" becomes "abc.dts".
        return matcher.replaceAll("");

    }

    /**
     * 移除字符串中的特殊字符
     * 
     * @param str
     * @return
     */
    public static String replaceSpeChar(String str) {
        for (String s : speChar) {
            // Each listed character is removed everywhere it occurs, for example "a+b=c" becomes
            // "abc".
            if (str.contains(s)) {
                str = str.replace(s, "");
            }
        }
        return str;
    }

    /**
     * 根据文件名 获取磁盘文件路径， 默认后缀名为 .dts
     * 
     * @param fileName
     * @return
     */
    public static String getLocalPath(String fileName) {

        return getLocalPath(fileName, SUFFIX);

    }

    /**
     * 根据文件名 获取磁盘文件路径
     * 
     * @param fileName
     * @param suffix
     * @return
     */
    public static String getLocalPath(String fileName, String suffix) {
        // Example: the name "x" gives <user.home>/downloads/temp/x.dts.
        String filePath = USER_HOME + File.separator + "downloads" + File.separator + "temp"
                + File.separator + fileName + suffix;
        checkFilePath(filePath);
        File file = new File(filePath);
        // The empty file is created only when the temp directory did not exist yet. Once the
        // directory exists, the path is returned without creating the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
            try {
                boolean created = file.createNewFile();
                if (!created) {
                    logger.warn("[" + filePath + "]文件路径下已存在文件[" + fileName + "]");
                }
            } catch (IOException e) {
                throw new IscBizException("在" + filePath + "下创建文件或目录异常！", e);
            }
        }

        return filePath;
    }

    /**
     * 删除文件
     * 
     * @param filePath
     */
    public static boolean delete(String filePath) {
        if (filePath == null) {
            return false;
        }

        checkFilePath(filePath);
        File file = new File(filePath);

        boolean result = false;
        // listFiles returns null for a non-directory, so directories are never removed here and
        // yield false plus a warning.
        if (file.listFiles() == null) {
            result = file.delete();
        }
        if (!result) {
            logger.warn("删除文件" + filePath + "失败!");
        }
        return result;
    }

    /**
     * 批量删除文件
     * 
     * @param paths
     */
    public static void delete(List<String> paths) {
        // A null or empty list does nothing. Each path is deleted independently, so one failure
        // does not stop the rest.
        if (CollectionUtils.isEmpty(paths)) {
            return;
        }
        for (String path : paths) {
            delete(path);
        }
    }

    /**
     * 删除文件
     * 
     * @param file
     */
    public static void delete(File file) {
        if (file != null) {
            delete(file.getAbsolutePath());
        }
    }

    public static void deleteAll(File file) {
        // Deletion is depth-first: a directory's children are deleted before the directory itself
        // is deleted at the end.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                if (!file.delete()) {
                    logger.warn("删除文件夹：" + file.getAbsolutePath() + "失败.");
                }
            } else {
                for (File f : files) {
                    deleteAll(f);
                }
            }
        }

        boolean delete = file.delete();
        if (!delete) {
            logger.warn("删除文件" + file.getAbsolutePath() + "失败.");
        }
    }

    /**
     * 规范目录路径，需要时逐级创建目录
     * 
     * @param createDir
     * @param dir
     * @return
     */
    public static String checkDirectory(boolean createDir, String dir)
    {
        // Both slash kinds are normalized to the platform separator before trimming, so mixed
        // input such as "a/b\c" is handled on any OS.
        dir = dir.replace('/', File.separatorChar);
        dir = dir.replace('\\', File.separatorChar);
        dir = dir.trim();
        // Without createDir, the normalized string is returned and the disk is not touched.
        if (!createDir)
            return dir;
        checkFilePath(dir);
        File file = new File(dir);
        if (file.exists())
            return dir;
        // 逐级创建父目录

        for (int i = dir.indexOf(File.separatorChar, 1); i > 0; i = dir.indexOf(
                File.separatorChar, i + 1)) {
            // The search starts at index 1, so a leading root separator is never treated as a
            // directory to create. For "/a/b/c" this loop creates "/a" and "/a/b", and "/a/b/c" is
            // created after it. Any failed mkdir throws RuntimeException.
            file = new File(dir.substring(0, i));
            if (!file.exists()) {
                if (!file.mkdir()) {
                    throw new RuntimeException("Create file directory " + file + " failed!");
                }
            }
        }
        file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdir())
                throw new RuntimeException("Create file directory " + file + " failed!");
        }
        return dir;
    }

    /**
     * 创建新文件
     * 
     * @param path
     *            存放路径
     * @param name
     * @param suffix
     * @return
     */

    public static File createNewFile(String path, String name, String suffix) {
        // The path is not checked here. Missing parent directories are created with mkdirs, and an
        // existing file is returned unchanged.
        String filePath = path + File.separator + name + suffix;
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    logger.warn("文件：" + filePath + "已存在。");
                }
            } catch (Exception e) {
                // Any exception from creating the file is rethrown through D.e.
                throw D.e(e);
            }
        }
        return file;
    }

    /**
     * 检查文件路径
     * 
     * @param path
     */
    public static void checkFilePath(String path) {
        // Delegates to the util-module FileUtil of the same name.
        kd.isc.iscb.util.misc.FileUtil.checkFilePath(path);
    }

}
