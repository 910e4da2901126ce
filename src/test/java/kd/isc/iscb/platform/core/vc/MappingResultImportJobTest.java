/*
 * Builds an xlsx workbook in memory, uploads it as an attachment of an isc_excel_tmp record, and
 * submits MappingResultImportJob for a mapping rule and that record through JobEngine. Each test
 * waits for the job to report COMPLETE. The first test then checks the mapping rows, the counts
 * written to the record's remark and a lookup through the rule. The second test checks that an
 * empty header cell does not shift the columns. Each test stores its job and rule ids in fields so
 * that clean can delete what it made.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;

/** Importing mapping data from an Excel attachment of isc_excel_tmp, as the job engine runs it; then the mapping rule uses it. */
public class MappingResultImportJobTest {
	private static final String P = "MappingResultImportJobTest";
	/**
	 * Set by each test and read by clean after it.
	 */
	private long job, rule;

	@After
	public void clean() throws Exception {
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", job);
		TestHost.update("DELETE FROM t_isc_mapping_data WHERE fmapping_rule = ?", rule);
		// Attachment links are found through the record's number, so they are deleted before the
		// isc_excel_tmp rows.
		TestHost.update("DELETE FROM t_isc_excel_tmp_attachments WHERE fid IN (SELECT fid FROM t_isc_excel_tmp WHERE fnumber = '" + P + "')");
		TestHost.update("DELETE FROM t_isc_excel_tmp WHERE fnumber = '" + P + "'");
		TestHost.update("DELETE FROM t_bd_attachment WHERE fnumber = '" + P + "'");
		// Removes the rule and the other objects saved through ValueConversionRuleTest.save,
		// newest first.
		ValueConversionRuleTest.clean();
	}

	@Test
	public void importUpsertsMappingRows() throws Exception {
		TestHost.startEngine();
		ValueConversionRuleTest.boot();
		// The rule's number becomes ValueConversionRuleTest_imp, the code that every sheet row
		// names.
		rule = ValueConversionRuleTest.rule("imp", "mapping", "{}");
		// An existing row for s2 with target old gives the import something to update.
		ValueConversionRuleTest.save("isc_mapping_data", "{number:'" + P + "', mapping_rule:" + rule + ", source_id:'s2', target_id:'old', enable:true}");
		// Has a header row plus three data rows: s1 is new, s2 replaces target old with t2 and its
		// flag gives fenable 0, and s3 has no target and is skipped. That matches 3 read, 1 added,
		// 1 updated and 1 ignored.
		String[][] rows = { { "序号", "值转换规则编码", "源单ID", "源单名称", "目标单ID", "目标单名称", "标志" },
				{ "1", ValueConversionRuleTest.class.getSimpleName() + "_imp", "s1", "甲", "t1", "A", "有效" },
				{ "2", ValueConversionRuleTest.class.getSimpleName() + "_imp", "s2", "乙", "t2", "B", "疑似失效" },
				{ "3", ValueConversionRuleTest.class.getSimpleName() + "_imp", "s3", "丙", "", "", "有效" } };
		String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(P + ".xlsx", "/isc/" + P + ".xlsx", new ByteArrayInputStream(xlsx(rows))));
		long att = ValueConversionRuleTest.save("bd_attachment", "{number:'" + P + "', name:'" + P + ".xlsx', type:'xlsx', url:'" + url + "'}");
		long tmp = ValueConversionRuleTest.save("isc_excel_tmp", "{number:'" + P + "', attachments:[" + att + "]}");

		// The parameter JSON gives the rule id under ID and the record id under excel_tmp_id, both
		// as strings.
		job = JobEngine.submit(new MappingResultImportJob("{\"ID\":\"" + rule + "\",\"excel_tmp_id\":\"" + tmp + "\"}", P));
		assertEquals("COMPLETE", TestHost.waitForJob(job));

		// Ordered by source id so that the string comparison is stable; s3 must be absent.
		List<DataRow> data = TestHost.query("SELECT fsource_id, ftarget_id, fenable, fsource_name FROM t_isc_mapping_data WHERE fmapping_rule = ? ORDER BY fsource_id", rule);
		assertEquals("[{fsource_id=s1, ftarget_id=t1, fenable=1, fsource_name=甲}, {fsource_id=s2, ftarget_id=t2, fenable=0, fsource_name=乙}]",
				data.toString());
		String remark = String.valueOf(TestHost.query("SELECT fremark FROM t_isc_excel_tmp WHERE fid = ?", tmp).get(0).get("fremark"));
		assertTrue(remark, remark.contains("读取到的数据总数:3，新增1，更新1，失败0，忽略1"));
		// The rule itself now resolves s1 from the imported row.
		assertEquals("t1", ValueConversionRuleFactory.test(rule, "s1"));
	}

	/** A header cell left empty before the last column does not shift the columns the values are read from. */
	@Test
	public void importReadsColumnsAfterEmptyHeaderCell() throws Exception {
		TestHost.startEngine();
		ValueConversionRuleTest.boot();
		rule = ValueConversionRuleTest.rule("imp", "mapping", "{}");
		// The second header cell and the second data cell are empty, so every named column sits
		// one place further right than in the first test.
		String[][] rows = { { "序号", "", "值转换规则编码", "源单ID", "源单名称", "目标单ID", "目标单名称", "标志" },
				{ "1", "", ValueConversionRuleTest.class.getSimpleName() + "_imp", "s1", "甲", "t1", "A", "有效" } };
		String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(P + ".xlsx", "/isc/" + P + ".xlsx", new ByteArrayInputStream(xlsx(rows))));
		long att = ValueConversionRuleTest.save("bd_attachment", "{number:'" + P + "', name:'" + P + ".xlsx', type:'xlsx', url:'" + url + "'}");
		long tmp = ValueConversionRuleTest.save("isc_excel_tmp", "{number:'" + P + "', attachments:[" + att + "]}");

		job = JobEngine.submit(new MappingResultImportJob("{\"ID\":\"" + rule + "\",\"excel_tmp_id\":\"" + tmp + "\"}", P));
		assertEquals("COMPLETE", TestHost.waitForJob(job));
		assertEquals("[{fsource_id=s1, ftarget_id=t1, fenable=1, fsource_name=甲}]", TestHost.query(
				"SELECT fsource_id, ftarget_id, fenable, fsource_name FROM t_isc_mapping_data WHERE fmapping_rule = ?", rule).toString());
	}

	/**
	 * Writes each string into the cell at its row and column index on one sheet, so empty strings
	 * still create cells. try-with-resources closes the workbook and stream after the bytes are
	 * taken.
	 */
	private static byte[] xlsx(String[][] rows) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet s = wb.createSheet();
			for (int i = 0; i < rows.length; i++) {
				Row r = s.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					r.createCell(j).setCellValue(rows[i][j]);
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}
}
