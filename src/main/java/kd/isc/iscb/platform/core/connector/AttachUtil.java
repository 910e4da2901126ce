/*
 * Reads per-tenant attachment sizes from JVM system properties keyed by tenant code, falls back to
 * defaults, and clamps configured values into fixed byte ranges.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

public class AttachUtil {

	private static final String ISC_ATTACH_BLOCK_SIZE = "ISC_ATTACH_BLOCK_SIZE";
	private static final String ISC_TEMP_FILE_SIZE = "ISC_TEMP_FILE_SIZE";
	
	private static final int MAX_SIZE = 4 * 1024 * 1024;
	private static final int MIN_SIZE = 8 * 1024;
	private static final int DEFAULT_SIZE = 512 * 1024;
	
	/**
	 * 获取当前的block size
	 */
	public static int getBlockSize() {
		
		String key = RequestContext.get().getTenantCode() + "_" + ISC_ATTACH_BLOCK_SIZE;
		int blockSize = D.i(System.getProperty(key));
		if (blockSize == 0) {
			blockSize = DEFAULT_SIZE;
		} else {
			// A configured value is clamped to the range 8 KB to 4 MB, so 1000 becomes 8192 and
			// 10,000,000 becomes 4,194,304.
			blockSize = Math.min(Math.max(MIN_SIZE, blockSize), MAX_SIZE);
		}
		return blockSize;
	}
	
	/**
	 * 获取临时文件大小
	 */
	public static int getTempFileSize() {
		
		String key = RequestContext.get().getTenantCode() + "_" +ISC_TEMP_FILE_SIZE;
		int tempFileSize = D.i(System.getProperty(key));
		if (tempFileSize == 0) {
			tempFileSize = MAX_SIZE;
		} else {
			// Here the floor is the 512 KB default rather than 8 KB, so 100,000 becomes 524,288.
			tempFileSize = Math.min(Math.max(DEFAULT_SIZE, tempFileSize), MAX_SIZE);
		}
		return tempFileSize;
	}
}
