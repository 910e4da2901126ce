/*
 * The script function exists asks whether a path exists on the FTP server. It works either through
 * a wrapper passed as the first script argument or, in the static form, through a connection found
 * by its number via FtpUtil.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 判断文件是否存在
 * </pre>
 */
public class Exists implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Two arguments are required: the connection wrapper and the path. The path is passed on
        // unchanged, without PathInfo.getDirPath.
        if (args == null || args.length != 2) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        return cn.exists(dirPath);
    }

    /**
     * Static form for callers that hold only a connection number; it returns the wrapper's answer
     * directly.
     */
    public static boolean exists(String cnNumber, String path) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return cn.exists(path);
    }

    @Override
    public String name() {
        return "exists";
    }

}
