/*
 * Opens a cached file as an OOXML Excel workbook and compares key/value pairs from its second
 * sheet with a FileTag. The static overload works on any POI Workbook, so the xls validator reuses
 * it.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxFileValidator implements FileValidator{
	
	private FileTag fileTag;

	public XlsxFileValidator(FileTag fileTag) {
		this.fileTag = fileTag;
	}

	@Override
	public boolean validate(String cacheFileUrl) throws Exception {
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream input = downLoad.getInputStream(cacheFileUrl)) {
            XSSFWorkbook workbook = new XSSFWorkbook(input);
            return validate(workbook, fileTag);
        }
	}
	
	/**
	 * Reads the first N rows of the second sheet, where N is the number of entries in the tag map.
	 * Each row's first two cells become a key and value, and the resulting map is passed to suit.
	 */
	public static boolean validate(Workbook workbook, FileTag fileTag) throws Exception {
        // Index 1 is the second sheet; a workbook with only one sheet makes POI throw here.
        Sheet sheet = workbook.getSheetAt(1);
        int size = fileTag.getTagMap().size();
        Map<String,String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            Row row = sheet.getRow(i);
            // Missing rows are skipped, so the map can hold fewer than size entries. A repeated
            // key in column A keeps the value from the later row.
            if (row != null) {
                Cell cell0 = row.getCell(0);
                Cell cell1 = row.getCell(1);
                map.put(cell0.getStringCellValue(), cell1.getStringCellValue());
            }
        }
        return fileTag.suit(map);
	}

}
