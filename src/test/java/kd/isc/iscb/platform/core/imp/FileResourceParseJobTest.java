package kd.isc.iscb.platform.core.imp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;

/** RES_PARSE: the .dts files attached to an import header are parsed into main/ref rows; a file without the main type is omitted. */
public class FileResourceParseJobTest {
	private static final long HEADER = 918000000000000701L;
	private long jobId;

	@After
	public void cleanUp() throws Exception {
		for (String t : new String[] { "t_iscb_dts_imp_header", "t_iscb_dts_imp_mrs2", "t_iscb_dts_imp_rrs2" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", HEADER);
		}
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", jobId);
		// finterid holds the header id as text, so it is bound as a String.
		TestHost.update("DELETE FROM t_bos_attachment WHERE finterid = ?", String.valueOf(HEADER));
		File dir = new File(FileServiceFactory.getRootDir(), "attachments/FileResourceParseJobTest");
		// The empty name deletes the directory itself. It comes last because File.delete only
		// removes an empty directory.
		for (String f : new String[] { "ds.dts", "meta.dts", "" }) {
			new File(dir, f).delete();
		}
	}

	/**
	 * Uploads under FileResourceParseJobTest/ and links the attachment to the header through bill
	 * type isc_dts_imp and finterid.
	 */
	private static void attach(String name, String content) {
		String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name + ".dts", "FileResourceParseJobTest/" + name + ".dts",
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		a.set("fbilltype", "isc_dts_imp");
		a.set("finterid", String.valueOf(HEADER));
		a.set("fattachmentpanel", "attachmentpanel");
		a.set("fattachmentname", name + ".dts");
		a.set("fextname", "dts");
		a.set("ffileid", url);
		SaveServiceHelper.save(new DynamicObject[] { a });
	}

	@Test
	public void attachedFilesAreParsedIntoRows() throws Exception {
		TestHost.startEngine();
		TestHost.update("INSERT INTO t_iscb_dts_imp_header (fid, fres_type, fprogress, fstate) VALUES (?, ?, 'READY', 'READY')", HEADER,
				FileResourceUtil.getEntityTitle("isc_data_source"));
		// ds.dts holds a referenced link and then the main data source, matching the header's
		// type, so it is a valid file.
		attach("ds", "{\"$entityname\":\"isc_database_link\",\"$isref\":true,\"id\":918000000000000711,\"number\":\"L1\",\"name\":{\"zh_CN\":\"link\"}}\n"
				+ "{\"$entityname\":\"isc_data_source\",\"$isref\":false,\"id\":918000000000000712,\"number\":\"D1\",\"name\":{\"zh_CN\":\"source\"}}");
		// meta.dts has no isc_data_source record, so it must be counted as ignored.
		attach("meta", "{\"$entityname\":\"isc_metadata_schema\",\"$isref\":false,\"id\":918000000000000713,\"number\":\"M1\"}");

		jobId = JobEngine.submit(new FileResourceParseJob(HEADER, "FileResourceParseJobTest"));
		assertEquals("COMPLETE", TestHost.waitForJob(jobId));
		DataRow h = TestHost.query("SELECT fprogress, fremark FROM t_iscb_dts_imp_header WHERE fid = ?", HEADER).get(0);
		assertEquals("PARSED", h.get("fprogress"));
		// 2 files parsed: ds.dts valid, meta.dts ignored.
		assertEquals(true, String.valueOf(h.get("fremark")).startsWith("解析 2 个文件，有效文件：1个，忽略文件：1个。"));
		List<DataRow> main = TestHost.query("SELECT foperation, fname, fnumber, fres_pk, ffile, fstate FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", HEADER);
		assertEquals(1, main.size());
		// The data source is expected as UPDATE and the link as INSERT. fname comes from
		// name.zh_CN, and ffile is the attachment name.
		assertEquals("UPDATE:source:D1:918000000000000712:ds.dts:READY", join(main.get(0)));
		List<DataRow> ref = TestHost.query("SELECT foperation, fname, fnumber, fres_pk, ffile, fstate FROM t_iscb_dts_imp_rrs2 WHERE fid = ?", HEADER);
		assertEquals(1, ref.size());
		assertEquals("INSERT:link:L1:918000000000000711:ds.dts:READY", join(ref.get(0)));
	}

	private static String join(DataRow r) {
		return r.get("foperation") + ":" + r.get("fname") + ":" + r.get("fnumber") + ":" + r.get("fres_pk") + ":" + r.get("ffile") + ":" + r.get("fstate");
	}
}
