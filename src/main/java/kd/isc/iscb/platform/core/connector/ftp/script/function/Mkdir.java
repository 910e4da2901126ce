/*
 * The script function mkdir creates a directory on the FTP server through a connection wrapper.
 * The wrapper is taken from the script arguments or, in the static form, looked up by connection
 * number via FtpUtil. It returns the wrapper's boolean result.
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
 * 创建目录函数
 * </pre>
 */
public class Mkdir implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Two arguments are required: the wrapper and the directory path. The path is passed on
        // unchanged.
        if (args == null || args.length != 2) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        return cn.mkdir(dirPath);
    }

    /**
     * Static form for callers that hold only a connection number.
     */
    public static boolean mkdir(String cnNumber, String dirPath) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return cn.mkdir(dirPath);
    }

    @Override
    public String name() {
        return "mkdir";
    }

}
