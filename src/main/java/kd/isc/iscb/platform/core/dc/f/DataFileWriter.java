/*
 * Base for writers that hand finished files to a FileBinding. Subclasses call commit(File) with
 * each file, which binds it, and use close(AutoCloseable) to release resources quietly.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectWriter;

/**
 * 写入临时文件，达到大小或提交时交给文件绑定（上传并挂到作业上）。
 */
public abstract class DataFileWriter implements ObjectWriter<Map<String, Object>> {

	private final FileBinding binding;

	protected DataFileWriter(FileBinding binding) {
		this.binding = binding;
	}

	protected FileBinding getBinding() {
		return binding;
	}

	protected void commit(File file) throws Exception {
		binding.bind(file);
	}

	protected void close(AutoCloseable c) {
		if (c != null) {
			try {
				// Close failures are swallowed, and a null resource is ignored.
				c.close();
			} catch (Exception e) {
				// 关闭失败时忽略
			}
		}
	}
}
