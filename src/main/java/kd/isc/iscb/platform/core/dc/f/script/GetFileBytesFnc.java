/*
 * Script function "getBytes" that reads a file from the file server by URL, such as one returned
 * by the export function, and returns its content as bytes, using the configured maximum file size
 * as the limit.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 文件导出后，获取字节数组
 */

public class GetFileBytesFnc implements NativeFunction
{
    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        String url = (String) args[0];
        long maxFileSize = DataFileUtils.getMaxFileSize();
        return DataFileOpenApi.getBytes(url, maxFileSize);
    }

    @Override
    public String name()
    {
        return "getBytes";
    }
}
