/*
 * Tool kit that groups the data file script functions by registering each one in its constructor.
 * Its own call returns null and isFor returns false, so it serves only as the holder of those
 * functions.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataFileToolKit extends AbstractToolKit implements NativeFunction
{
    public DataFileToolKit()
    {
        // 创建任务
        register(new CreateDataFileJobFnc());
        // 上传文件
        register(new AttachFileFnc());
        // 执行任务
        register(new StartDataFileJobFnc());
        // 获取文件二进制数组
        register(new GetFileBytesFnc());
        // 接口中上传文件至服务器
        register(new UploadFileFnc());
        // 直接上传并绑定附件
        register(new UploadAndBindFile());
        // 获取数据导入任务状态
        register(new GetJobStateFnc());
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        return null;
    }

    public boolean isFor(Object object)
    {
        return false;
    }
}
