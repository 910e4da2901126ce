/*
 * The script function delete removes one file on the FTP server. The call form takes a connection
 * wrapper, a directory and a file name. The static form looks the connection up by its number
 * through FtpUtil. Both forms build the path the same way and return the wrapper's boolean result.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 删除文件函数
 * </pre>
 */
public class Delete implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Exactly three arguments are accepted: connection, directory and file name. A null array
        // or any other count fails before the connection is touched.
        if (args == null || args.length != 3) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);

        // The directory goes through PathInfo.getDirPath and the file name is appended directly,
        // so what getDirPath returns decides the separator between them.
        return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
    }

    /**
     * Static entry point for callers that hold only a connection number.
     */
    public static boolean delete(String cnNumber, String dirPath, String fileName) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
    }

    @Override
    public String name() {
        return "delete";
    }
}
