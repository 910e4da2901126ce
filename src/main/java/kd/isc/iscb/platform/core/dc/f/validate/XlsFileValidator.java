/*
 * Opens a cached file as a legacy binary Excel workbook (HSSF) and hands the tag check to the
 * static XlsxFileValidator.validate, so both Excel formats share one comparison.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XlsFileValidator implements FileValidator {
	
	private FileTag fileTag;

	public XlsFileValidator(FileTag fileTag) {
		this.fileTag = fileTag;
	}

	@Override
	public boolean validate(String cacheFileUrl) throws Exception {
	    TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream input = downLoad.getInputStream(cacheFileUrl)) {
            // If the stream is not a binary xls workbook, this constructor throws, so the caller
            // gets an exception rather than false.
            HSSFWorkbook workbook = new HSSFWorkbook(input);
            return XlsxFileValidator.validate(workbook, fileTag);
        }
	}

}
