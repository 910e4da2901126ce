/*
 * The script function putBytes uploads or updates an FTP file from a byte array. The five-argument
 * script call and the static connection-number form both go through the private put. That method
 * wraps the bytes in a stream from FtpUtil.getFileStream and hands it to the wrapper with the
 * directory shaped by PathInfo.getDirPath. It closes the stream afterwards.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.io.InputStream;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 上传/更新文件(字节数组)函数
 * </pre>
 */
public class PutBytes implements NativeFunction {

    @Override
    public Boolean call(ScriptContext context, Object[] args) {
        // Five arguments are required: connection, directory, file name, content bytes and the
        // update flag.
        if (args == null || args.length != 5) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);
        // The fourth argument must already be a byte[]. Any other type fails this cast with
        // ClassCastException.
        byte[] fileContent = (byte[]) args[3];
        boolean isUpdate = D.x(args[4]);
        return put(cn, dirPath, fileName, fileContent, isUpdate);
    }

    private static boolean put(FtpConnectionWrapper cn, String dirPath, String fileName, byte[] fileContent,
            boolean isUpdate) {
        // Try-with-resources closes the stream once the wrapper returns or throws.
        try (InputStream in = FtpUtil.getFileStream(fileContent);) {
            return cn.put(PathInfo.getDirPath(dirPath), fileName, in, isUpdate);
        } catch (Throwable e) {
            throw new IscFtpException(e);
        }
    }

    public static boolean put(String cnNumber, String dirPath, String fileName, byte[] fileContent, boolean isUpdate) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return put(cn, dirPath, fileName, fileContent, isUpdate);
    }

    @Override
    public String name() {
        return "putBytes";
    }

}
