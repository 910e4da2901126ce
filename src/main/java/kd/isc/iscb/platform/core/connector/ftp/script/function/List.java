/*
 * The script function list returns the entries of an FTP directory as maps. The private list turns
 * the type text into an optional FtpDirEntry.Type filter and fetches FtpFile objects through the
 * wrapper. FtpUtil.getFtpFileMap then converts and filters those objects. The script call and the
 * static connection-number form both use this method.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

import sun.net.ftp.FtpDirEntry;

/**
 * <pre>
 * 列出文件/目录函数
 * </pre>
 */
public class List implements NativeFunction {
    @Override
    public java.util.List<Map<String, Object>> call(ScriptContext context, Object[] args) {
        // Three arguments are required: connection, directory and type text.
        if (args == null || args.length != 3) {
            throw new IscFtpException("参数个数不匹配。");
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String typeStr = D.s(args[2]);
        return list(cn, dirPath, typeStr);
    }

    private static java.util.List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, String typeStr) {
        // A null type means no filter. It stays null when typeStr is empty or equals ALL in any
        // letter case. Otherwise the text is upper-cased and must name a Type constant, so "dir"
        // becomes DIR. An unknown name makes valueOf throw IllegalArgumentException.
        FtpDirEntry.Type type = null;
        if (!StringUtil.isEmpty(typeStr) && !"ALL".equalsIgnoreCase(typeStr)) {
            type = FtpDirEntry.Type.valueOf(typeStr.toUpperCase());
        }
        // The type is parsed before the listing, so a bad type fails without contacting the
        // server.
        java.util.List<FtpFile> list = cn.list(dirPath);
        return FtpUtil.getFtpFileMap(list, type);
    }

    public static java.util.List<Map<String, Object>> list(String cnNumber, String dirPath, String type) {
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return list(cn, dirPath, type);
    }

    @Override
    public String name() {
        return "list";
    }
}
