/*
 * Base for readers that produce maps from a sequence of stored files. The FileIterator supplies
 * file URLs one at a time, and nextFileStream opens each through the attachment file service. A
 * null return tells the subclass there are no more files.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class DataFileReader implements ObjectReader<Map<String, Object>>{
	protected FileIterator it;
	
	protected DataFileReader(FileIterator it) {
		super();
		this.it = it;
	}

	/**
	 * Leaves the iterator null, so nextFileStream returns null at once unless a subclass sets it.
	 */
	protected DataFileReader() {
		super();
	}
	
	protected InputStream nextFileStream() throws IOException {
		if (it == null) {
			return null;
		}
		String fileUrl = it.nextURL();
		if(StringUtil.isEmpty(fileUrl)){
			return null;
		}
		return FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
	}
	
	protected void close(AutoCloseable closeable){
		try {
			if(closeable != null){
				closeable.close();
			}
		} catch (Exception e) {
			// The checked close failure is rethrown as whatever D.e builds, so callers do not need
			// to declare it.
			throw D.e(e);
		}
	}
}
