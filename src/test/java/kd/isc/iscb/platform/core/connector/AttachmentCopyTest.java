/*
 * Points the files directory property at a new temp folder, builds a data copy fixture on the self
 * link and uploads a small text file. It then passes a row whose $file_list holds that file's info
 * to DataCopyAttachment.handleAttachmentFile. The handler writes tarAttachId back into the same
 * info map. The test uses that id to read the temp attachment row and the copied bytes. tearDown
 * clears the property, deletes the temp attachment if one was made, closes the fixture and removes
 * the folder.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.dc.e.DataCopyAttachment;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DataRow;


/** A data copy's file copy between records over the self link: the source file is read from the host file service and saved as a temp attachment. */
public class AttachmentCopyTest {
	private DcFixture f;
	private File dir;
	/**
	 * Stays null if the copy never set an id, and tearDown then skips the delete.
	 */
	private String tarId;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("AttachmentCopyTest").toFile();
		// Set before the fixture is built and cleared in tearDown, so it applies only to this
		// test.
		System.setProperty("iscb.files.dir", dir.getPath());
		f = new DcFixture("AttachmentCopyTest", "self");
		f.scheme("fqty", "ResumeOnError");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("iscb.files.dir");
		if (tarId != null) {
			TestHost.update("DELETE FROM t_isc_attachment_temp WHERE fid = ?", Long.parseLong(tarId));
		}
		f.close();
		FileUtil.deleteAll(dir);
	}

	@Test
	public void fileOfSourceRowIsCopied() throws Exception {
		byte[] content = "AttachmentCopyTest content".getBytes(StandardCharsets.UTF_8);
		String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.txt", "/t/src/a.txt", new ByteArrayInputStream(content)));
		Map<String, Object> info = new HashMap<>();
		info.put("srcUrl", url);
		info.put("srcAttachId", 1);
		info.put("name", "a");
		info.put("type", "txt");
		// bytes is content.length, 26 for this ASCII text, which the target row's fbytes must
		// equal.
		info.put("bytes", content.length);
		info.put("tarEntity", "bos_user");
		Map<String, Object> row = new HashMap<>();
		row.put("$file_list", Collections.singletonList(info));
		// The one connection is used as both source and target of DataCopyParam, because the self
		// link copies within one host.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(f.link)) {
			DataCopyParam p = new DataCopyParam(BusinessDataServiceHelper.loadSingle(f.schema, "isc_data_copy"), cn, cn);
			DataCopyAttachment.handleAttachmentFile(p, row);
		}
		// The new attachment id comes back in the same info map as a String and is parsed to a
		// long for the query.
		tarId = (String) info.get("tarAttachId");
		List<DataRow> rows = TestHost.query("SELECT fname, ftype, furl, fbytes FROM t_isc_attachment_temp WHERE fid = ?", Long.parseLong(tarId));
		// The stored name joins name and type with a dot: a and txt give a.txt.
		assertEquals("a.txt", rows.get(0).get("fname"));
		assertEquals(content.length, ((Number) rows.get(0).get("fbytes")).intValue());
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) rows.get(0).get("furl"))) {
			// The 100-byte buffer holds the 26 bytes, and only the n bytes actually read are
			// compared.
			byte[] copied = new byte[100];
			int n = in.read(copied);
			assertEquals(new String(content, StandardCharsets.UTF_8), new String(copied, 0, n, StandardCharsets.UTF_8));
		}
	}
}
