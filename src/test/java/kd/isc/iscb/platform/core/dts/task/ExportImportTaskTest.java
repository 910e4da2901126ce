package kd.isc.iscb.platform.core.dts.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;

/** The export task zips the .dts of the chosen records into a temp-file URL; the import task reads such a file back in. */
public class ExportImportTaskTest {
	private static final String PAGE = "ExportImportTaskTest";
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		fx.close();
	}

	@Test
	public void exportedZipIsImportedBackAndWrongEntityIsRefused() throws Exception {
		fx = new DcFixture("ExpImpTaskTest", "self");
		new ExportTask(new String[] { String.valueOf(fx.ds) }, PAGE, "isc_data_source").run();
		PageCache page = new PageCache(PAGE);
		// The error stack is the failure message. A missing url means the export failed.
		assertNotNull(page.get("errorstack"), page.get("url"));
		TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
		ByteArrayOutputStream dts = new ByteArrayOutputStream();
		try (ZipInputStream zip = new ZipInputStream(files.getInputStream(page.get("url")))) {
			// Only the first zip entry is read: the .dts of the single chosen data source.
			ZipEntry e = zip.getNextEntry();
			assertNotNull(e);
			byte[] b = new byte[4096];
			for (int n; (n = zip.read(b)) > 0;) {
				dts.write(b, 0, n);
			}
		}
		// ImportTask gets the unzipped .dts content through a fresh temp-file URL.
		String url = files.saveAsUrl("x.dts", new ByteArrayInputStream(dts.toByteArray()), 60);

		// Changes the number so that the import must overwrite it back to the exported value.
		TestHost.update("UPDATE t_isc_datasource SET fnumber = 'changed' WHERE fid = ?", fx.ds);
		new ImportTask(PAGE, new String[] { url }, "isc_data_source").run();
		assertEquals(page.get("errorstack"), "导入完成", page.get("text"));
		List<DataRow> rows = TestHost.query("SELECT fnumber FROM t_isc_datasource WHERE fid = ?", fx.ds);
		assertEquals(fx.p + "_ds", rows.get(0).get("fnumber"));

		// A separate page key keeps the earlier text and error stack apart. A file of
		// isc_data_source records must be refused when imported as schemas.
		new ImportTask(PAGE + "2", new String[] { url }, "isc_metadata_schema").run();
		String err = new PageCache(PAGE + "2").get("errorstack");
		assertTrue(err, err.contains("而不是isc_metadata_schema"));
	}
}
