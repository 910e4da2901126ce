/*
 * The script function getString reads a whole FTP file as text in a given charset. The script call
 * takes four arguments, and the static form resolves the connection by its number. Both reach the
 * private get, which puts the charset name in PathInfo where GetBytes puts the binary type name,
 * and casts the result to String.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.nio.charset.Charset;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 获取文件(字符串)函数
 * </pre>
 */
public class GetString implements NativeFunction {

    @Override
    public String call(ScriptContext context, Object[] args) {
        // Four arguments are required: connection, directory, file name and charset name.
        if (args == null || args.length != 4) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);
        String charset = D.s(args[3]);
        return get(cn, dirPath, fileName, charset);
    }

    /**
     * Charset.forName throws for an unknown name, a malformed name or null. So a bad charset fails
     * before any FTP call is made.
     */
    private static String get(FtpConnectionWrapper cn, String dirPath, String fileName, String charset) {
        // 校验字符集是否有效
        Charset.forName(charset);
        long restartOffset = 0;
        // Reading starts at offset zero, and the wrapper's result must be a String for the cast to
        // succeed.
        return (String) cn.get(new PathInfo(charset, dirPath), fileName, restartOffset);
    }

    public static String get(String cnNumber, String dirPath, String fileName, String charset) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return get(cn, dirPath, fileName, charset);
    }

    @Override
    public String name() {
        return "getString";
    }

}
