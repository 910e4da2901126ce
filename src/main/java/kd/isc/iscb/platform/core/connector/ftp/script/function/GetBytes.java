/*
 * The script function getBytes reads a whole file from the FTP server as a byte array. The script
 * call and the static connection-number form both end in the private get. That method fixes the
 * file type to binary and the offset to zero, then casts whatever the wrapper returns to byte[].
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 获取文件(字节数组)函数
 * </pre>
 */
public class GetBytes implements NativeFunction {

    @Override
    public byte[] call(ScriptContext context, Object[] args) {
        // Three arguments are required: connection, directory and file name.
        if (args == null || args.length != 3) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);
        return get(cn, dirPath, fileName);
    }

    private static byte[] get(FtpConnectionWrapper cn, String dirPath, String fileName) {
        // The BIN type name placed in PathInfo is what asks the connector for byte content. The
        // cast below needs the result to be a byte[], or it throws ClassCastException.
        String fileType = FileType.BIN.name();
        // An offset of zero reads from the start of the file.
        long restartOffset = 0;
        return (byte[]) cn.get(new PathInfo(fileType, dirPath), fileName, restartOffset);
    }

    public static byte[] get(String cnNumber, String dirPath, String fileName) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return get(cn, dirPath, fileName);
    }

    @Override
    public String name() {
        return "getBytes";
    }
}
