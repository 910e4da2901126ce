/*
 * Exercises data-file export and import on real tables. setUp points the file service at a temp
 * folder through the iscb.files.dir system property, starts the job engine and fills the source
 * with two rows, one with a comma and one with non-ASCII text. fileTrigger builds a file schema
 * and trigger over a table meta. roundTrip exports synchronously, fetches the single file and
 * hands it to importFile, which polls the asynchronous import job. Other tests cover a failing
 * row, the script toolkit, a panel-bound file, compression and xls formulas. cleanUp removes job
 * rows, logs and attachments and restores the property.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils.InitType;
import kd.isc.iscb.platform.core.dc.f.script.DataFileOpenApi;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.script.Script;

/**
 * Data files: a table exported to a file by the export job (DataFileOpenApi.syncExport), the file imported into another table
 * by the import job through the job engine (DataFileOpenApi.asyncImport); the file service is a temp folder.
 */
public class DataFileJobTest {
	private DcFixture fx;
	private File dir;
	private String oldDir;
	/**
	 * Set by fileTrigger or roundTrip; a test that builds only one kind leaves the other unset,
	 * and cleanUp still passes both to its deletes.
	 */
	private long exportTrigger, importTrigger;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("dcfile").toFile();
		// The previous value is kept so cleanUp can restore it, or clear the property if there was
		// none, and the temp folder does not leak into later tests in the same JVM.
		oldDir = System.getProperty("iscb.files.dir");
		System.setProperty("iscb.files.dir", dir.getPath());
		TestHost.startEngine();
		fx = new DcFixture("DcFile", "self");
		// "a,1" checks that CSV quoting survives a round trip, and the second name checks UTF-8
		// text.
		fx.insertSource(new Object[] { 1L, "a,1", 10 }, new Object[] { 2L, "汉字", 20 });
	}

	@After
	public void cleanUp() throws Exception {
		for (String t : new String[] { "export", "import" }) {
			// Attachments are matched on finterid as text, hence the CAST of the job fid to
			// varchar. They are deleted before the job rows that the subquery reads.
			TestHost.update("DELETE FROM t_bos_attachment WHERE finterid IN (SELECT CAST(fid AS varchar) FROM t_iscb_" + t + "_file_job WHERE ftrigger IN (?, ?))",
					exportTrigger, importTrigger);
			TestHost.update("DELETE FROM t_iscb_" + t + "_file_job WHERE ftrigger IN (?, ?)", exportTrigger, importTrigger);
		}
		TestHost.update("DELETE FROM t_iscb_import_file_data_log WHERE fimport_trigger = ?", importTrigger);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_iscb_import_file_job WHERE ftrigger = ?)", importTrigger);
		if (fx != null) {
			fx.close();
		}
		if (oldDir == null) {
			System.clearProperty("iscb.files.dir");
		} else {
			System.setProperty("iscb.files.dir", oldDir);
		}
		// Runs after the property is restored and removes every file the exports and imports
		// wrote.
		deleteAll(dir);
	}

	private static void deleteAll(File f) {
		// listFiles gives null for a plain file, which the loop condition treats as no children.
		// Children are removed before their folder, since File.delete fails on a non-empty folder.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	/**
	 * kind is export or import and selects both the schema entity isc_<kind>_file and its trigger
	 * entity. fname gets the alias title, so files carry the header fid,title,fqty. Only import
	 * fields get candidate_key, true for fid alone, so imported rows are matched on fid.
	 */
	private long fileTrigger(String kind, long meta, String type) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_" + kind + "_file");
		DcFixture.set(s, DcFixture.map("number", fx.p + "_" + kind, "name", fx.p, "obj_id", meta));
		DynamicObjectCollection fields = s.getDynamicObjectCollection("fields");
		for (String f : new String[] { "fid", "fname", "fqty" }) {
			DynamicObject e = fields.addNew();
			e.set("field", f);
			e.set("alias", f.equals("fname") ? "title" : null);
			if (kind.equals("import")) {
				e.set("candidate_key", f.equals("fid"));
			}
		}
		// The schema is saved first because the trigger refers to it by id.
		long schema = fx.save(s);
		return fx.save("isc_" + kind + "_file_trigger", DcFixture.map("number", fx.p + "_" + kind + "_tr", "name", fx.p, "file_schema", schema,
				"filetype", type));
	}

	private DataRow importFile(byte[] bytes) throws Exception {
		DynamicObject it = BusinessDataServiceHelper.loadSingle(importTrigger, "isc_import_file_trigger");
		Object importJob = DataFileOpenApi.asyncImport(it, bytes, null, InitType.API);
		DataRow ij = null;
		// Polls every 200 ms for up to 30 s. States C and R mean unfinished, and any other state
		// ends the wait. On timeout the last row read is returned, so the caller's state assertion
		// shows where it stopped.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			ij = TestHost.query("SELECT * FROM t_iscb_import_file_job WHERE fid = ?", importJob).get(0);
			if (!Arrays.asList("C", "R").contains(String.valueOf(ij.get("fstate")).trim())) {
				break;
			}
		}
		return ij;
	}

	/** Exports the source table to a file of the type, imports that file into the target table; gives the file's text. */
	private String roundTrip(String type) throws Exception {
		exportTrigger = fileTrigger("export", fx.srcMeta, type);
		importTrigger = fileTrigger("import", fx.tarMeta, type);
		DynamicObject et = BusinessDataServiceHelper.loadSingle(exportTrigger, "isc_export_file_trigger");
		long exportJob = DataFileOpenApi.syncExport(et, null, InitType.API);
		DataRow ej = TestHost.query("SELECT * FROM t_iscb_export_file_job WHERE fid = ?", exportJob).get(0);
		assertEquals("S", String.valueOf(ej.get("fstate")).trim());
		assertEquals(2, ((Number) ej.get("fsuccess_count")).intValue());
		List<String> urls = DataFileOpenApi.getFileBytesList(exportJob);
		assertEquals(1, urls.size());
		// The limit 1 << 20 is 1,048,576 bytes, well above a two-row file.
		byte[] bytes = DataFileOpenApi.getBytes(urls.get(0), 1 << 20);

		DataRow ij = importFile(bytes);
		Object importJob = ij.get("fid");
		assertEquals(String.valueOf(ij.get("fmessage_tag")), "S", String.valueOf(ij.get("fstate")).trim());
		assertEquals(2, ((Number) ij.get("fsuccess_count")).intValue());
		// target() orders by fid, so the expected list holds whatever order the import wrote the
		// rows in.
		assertEquals(Arrays.asList("1:a,1:10", "2:汉字:20"), fx.target());
		assertEquals(2, TestHost.query("SELECT fid FROM t_iscb_import_file_data_log WHERE fimport_file_job = ? AND fstate = 'S'", importJob).size());
		// xls and xlsx are binary, so no text is given for them; only csvRoundTrip reads the
		// returned text.
		return type.startsWith("xls") ? null : new String(bytes, "UTF-8");
	}

	/** A row the target rejects fails alone (ResumeOnError): the others are written, the job ends P with a failed log. */
	@Test
	public void importGoesOnAfterFailedRow() throws Exception {
		// Only an import trigger is built. The file is written by hand with fqty "x" on the row
		// with fid 2, so that row is rejected by the int column while rows 1 and 3 are written.
		importTrigger = fileTrigger("import", fx.tarMeta, "csv");
		DataRow ij = importFile("fid,title,fqty\n1,a,1\n2,b,x\n3,c,3\n".getBytes("UTF-8"));
		assertEquals(String.valueOf(ij.get("fmessage_tag")), "P", String.valueOf(ij.get("fstate")).trim());
		// Expected in order: 3 rows in total, 2 succeeded, 1 failed.
		assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(((Number) ij.get("ftotal_count")).intValue(),
				((Number) ij.get("fsuccess_count")).intValue(), ((Number) ij.get("ffailed_count")).intValue()));
		assertEquals(Arrays.asList("1:a:1", "3:c:3"), fx.target());
		assertEquals(1, TestHost.query("SELECT fid FROM t_iscb_import_file_data_log WHERE fimport_file_job = ? AND fstate = 'F'", ij.get("fid")).size());
	}

	/** A script as a service flow runs it: the export resource gives the file urls, the DataFile toolkit imports the file. */
	@Test
	public void scriptToolkitExportsAndImports() throws Exception {
		exportTrigger = fileTrigger("export", fx.srcMeta, "json");
		importTrigger = fileTrigger("import", fx.tarMeta, "json");
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Each resource is evaluated once and put in the script context, so the script can call
		// exp({}) to export and get the file urls, and can pass imp to DataFile.createJob.
		ctx.put("exp", ResourceCategory.ISC_EXPORT_FILE_TRIGGER.create(exportTrigger, "exp", "exp").eval(null));
		ctx.put("imp", ResourceCategory.ISC_IMPORT_FILE_TRIGGER.create(importTrigger, "imp", "imp").eval(null));
		Object job = IscScript.compile("var urls = exp({}); var job = DataFile.createJob(imp, 'byScript');"
				+ " DataFile.attach(job, DataFile.getBytes(urls[0]), 'rows'); DataFile.start(job); return job;").eval(ctx);
		ctx.put("job", job);
		Script state = IscScript.compile("return DataFile.getState(imp, job);");
		// Empty-bodied wait: it rechecks every 200 ms while the job state is C or R, for at most
		// 30 s, and the assertion then requires S.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && "CR".contains((String) state.eval(ctx)); Thread.sleep(200)) {
		}
		assertEquals("S", state.eval(ctx));
		assertEquals(Arrays.asList("1:a,1:10", "2:汉字:20"), fx.target());
	}

	/** DataFile.uploadAndBindFile binds a file to the import job's panel import_file_pane; the job then imports it. */
	@Test
	public void importJobRunsFromBoundPanelFile() throws Exception {
		importTrigger = fileTrigger("import", fx.tarMeta, "csv");
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("imp", ResourceCategory.ISC_IMPORT_FILE_TRIGGER.create(importTrigger, "imp", "imp").eval(null));
		// Raw CSV bytes go into the context so the script can pass them to uploadAndBindFile under
		// the name rows.csv.
		ctx.put("csv", "fid,title,fqty\n5,e,50\n".getBytes("UTF-8"));
		ctx.put("job", IscScript.compile("var job = DataFile.createJob(imp, 'bound');"
				+ " DataFile.uploadAndBindFile('isc_import_file_job', job, 'import_file_pane', 'rows.csv', csv); DataFile.start(job); return job;").eval(ctx));
		Script state = IscScript.compile("return DataFile.getState(imp, job);");
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && "CR".contains((String) state.eval(ctx)); Thread.sleep(200)) {
		}
		assertEquals("S", state.eval(ctx));
		assertEquals(Arrays.asList("5:e:50"), fx.target());
	}

	/** The file helpers of scripts: CSV with a delimiter and quotes, XLSX with several sheets, written and read back. */
	@Test
	public void scriptFileHelpers() throws Exception {
		// The second cell holds both the ; delimiter and double quotes, and the last row holds a
		// null. The CSV text from writeCSV is read straight back with the same delimiter and flag,
		// and writeXLSX gets two sheets, s1 and s2.
		List<?> r = (List<?>) IscScript.compile("var rows = [['id', '名称'], ['1', 'a;\\\"b\\\"'], ['2', null]];"
				+ " return [readCSV(writeCSV(rows, ';', true), ';', true), readXLSX(writeXLSX({s1: rows, s2: [['k'], ['v']]}))];").eval();
		assertEquals("[[id, 名称], [1, a;\"b\"], [2, ]]", String.valueOf(r.get(0))); // CSV has no null: an empty text
		// XLSX keeps the null and returns a map from sheet name to rows, unlike the CSV result
		// above.
		assertEquals("{s1=[[id, 名称], [1, a;\"b\"], [2, null]], s2=[[k], [v]]}", String.valueOf(r.get(1)));
	}

	/** With compress set, the export attaches the file as one zip. */
	@Test
	public void compressedExportIsZipped() throws Exception {
		exportTrigger = fileTrigger("export", fx.srcMeta, "csv");
		// fcompress is set directly in the table, because fileTrigger has no parameter for it.
		TestHost.update("UPDATE t_iscb_export_file_trigger SET fcompress = '1' WHERE fid = ?", exportTrigger);
		long job = DataFileOpenApi.syncExport(BusinessDataServiceHelper.loadSingle(exportTrigger, "isc_export_file_trigger"), null, InitType.API);
		List<String> urls = DataFileOpenApi.getFileBytesList(job);
		assertEquals(1, urls.size());
		assertTrue(urls.get(0), urls.get(0).endsWith(".zip"));
		// The single zip entry must be a .csv file whose first line is the header.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(DataFileOpenApi.getBytes(urls.get(0), 1 << 20)))) {
			assertTrue(zip.getNextEntry().getName().endsWith(".csv"));
			assertEquals("fid,title,fqty", new BufferedReader(new InputStreamReader(zip, "UTF-8")).readLine());
		}
	}

	/** An .xls cell holding a formula (here edited into an exported file) is imported with the formula's numeric result. */
	@Test
	public void xlsImportReadsFormulaResult() throws Exception {
		exportTrigger = fileTrigger("export", fx.srcMeta, "xls");
		importTrigger = fileTrigger("import", fx.tarMeta, "xls");
		long exportJob = DataFileOpenApi.syncExport(BusinessDataServiceHelper.loadSingle(exportTrigger, "isc_export_file_trigger"), null, InitType.API);
		byte[] bytes = DataFileOpenApi.getBytes(DataFileOpenApi.getFileBytesList(exportJob).get(0), 1 << 20);
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bytes)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Row 1, cell 2 is fqty of the first data row under the header. evaluateAll stores the
			// result 15, which the import is expected to read in place of the old 10.
			wb.getSheetAt(0).getRow(1).getCell(2).setCellFormula("3*5"); // fqty of fid 1
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(out);
			DataRow ij = importFile(out.toByteArray());
			assertEquals(String.valueOf(ij.get("fmessage_tag")), "S", String.valueOf(ij.get("fstate")).trim());
		}
		assertEquals(Arrays.asList("1:a,1:15", "2:汉字:20"), fx.target());
	}

	@Test
	public void csvRoundTrip() throws Exception {
		String csv = roundTrip("csv");
		// The split on \r?\n accepts either line ending before the header line is compared.
		assertEquals("fid,title,fqty", csv.split("\r?\n")[0]);
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		// json, xlsx and xls rely only on roundTrip's own assertions.
		roundTrip("json");
	}

	@Test
	public void xlsxRoundTrip() throws Exception {
		roundTrip("xlsx");
	}

	@Test
	public void xlsRoundTrip() throws Exception {
		roundTrip("xls");
	}
}
