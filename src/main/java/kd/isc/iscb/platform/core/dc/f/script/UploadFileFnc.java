/*
 * Implements the script function uploadFile, which takes a file name and file bytes. It checks
 * that the name is not null and that the content is non-empty and within
 * DataFileUtils.getMaxFileSize. It then uploads the bytes and returns the result of
 * DataFileUtils.uploadFileToServer. An IOException is wrapped in an IscBizException.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class UploadFileFnc implements NativeFunction {
	private static final String FUNC_NAME = "uploadFile";

	@Override
	public String name() {
		return "uploadFile";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The cast runs before checkParams, so a second argument that is not a byte[] fails with
		// ClassCastException.
		byte[] content = (byte[]) args[1];
		String filename = D.s(args[0]);
		checkParams(content, filename);
		try (InputStream in = new ByteArrayInputStream(content)) {
			return DataFileUtils.uploadFileToServer(in, filename);
		} catch (IOException e) {
			throw new IscBizException("uploadFile 将字节数据持久化到文件服务器失败。", e);
		}
	}

	/**
	 * The name is checked first, then emptiness, then size.
	 */
	private void checkParams(byte[] content, String filename) {
		if (filename == null) {
			throw new IscBizException("uploadFile函数调用中，文件名不能为空");
		}
		if ((content == null) || (content.length == 0)) {
			throw new IscBizException("使用uploadFile脚本函数上传的文件内容为空，请检查");
		}
		if (content.length > DataFileUtils.getMaxFileSize()) {
			throw new IscBizException("文件大小超出限制，最大可上传文件大小为" + DataFileUtils.getMaxFileSize() + "字节，当前文件大小"
					+ content.length + "字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。");
		}
	}
}
