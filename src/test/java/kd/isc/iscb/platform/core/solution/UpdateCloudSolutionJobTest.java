/*
 * Runs UpdateCloudSolutionJob against a local SolutionCentreServer holding one category, one
 * solution and its logo image, and checks what is saved here. run creates a temporary files
 * directory, starts the server with app number test_app and key k1, inserts the remote rows, and
 * saves an app apply record pointing at the server with the key under test. It then submits the
 * job and returns the job state. A matching key is expected to import everything; a different key
 * is expected to fail the job and save nothing. cleanUp stops the server, removes the directory
 * and deletes every row by the fixed ids.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import remote.SolutionCentreServer;

/** UPDATE_CLOUD_SOLUTION against the resource centre's replacement: its categories and solutions (logo too) are saved here; a wrong key is refused. */
public class UpdateCloudSolutionJobTest {
	private static final long APP = 922300000000000001L, CAT = 922300000000000002L, SOL = 922300000000000003L;
	/**
	 * Bytes stored as the remote logo and expected back unchanged from the local image file
	 * service.
	 */
	private static final byte[] LOGO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
	private SolutionCentreServer server;
	private long jobId;
	private File dir;

	@After
	public void cleanUp() throws Exception {
		// server is still null if run stopped before starting it.
		if (server != null) {
			server.stop();
		}
		System.clearProperty("iscb.files.dir");
		// Paths are deleted in reverse order, so entries inside a directory are deleted before the
		// directory itself, which must be empty to delete.
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		TestHost.update("DELETE FROM rc_solution_category WHERE id = ?", CAT);
		TestHost.update("DELETE FROM rc_solution WHERE id = ?", SOL);
		TestHost.update("DELETE FROM rc_image WHERE path = ?", "/rc/logo.png");
		TestHost.update("DELETE FROM t_iscr_app_apply WHERE fid = ?", APP);
		TestHost.update("DELETE FROM t_isc_solution_category WHERE fid = ?", CAT);
		for (String t : new String[] { "t_isc_solution_center_m", "t_isc_solution_m_mr", "t_isc_solution_m_rr" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", SOL);
		}
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", jobId);
	}

	private String run(String key) throws Exception {
		dir = Files.createTempDirectory("UpdateCloudSolutionJobTest").toFile();
		// The files directory property is pointed at the new directory before the engine starts.
		System.setProperty("iscb.files.dir", dir.getPath());
		TestHost.startEngine();
		// Started with port 0; the port the server then reports goes into server_url below.
		server = SolutionCentreServer.start(0, TestHost.URL, "test_app", "k1");
		TestHost.update("INSERT INTO rc_solution_category (id, number, name, parent_id) VALUES (?, 'CloudCat', '云分类', '0')", CAT);
		// The solution row names the category as its parent and points to the logo path stored in
		// rc_image.
		TestHost.update("INSERT INTO rc_solution (id, number, name, version, parent, logo) VALUES (?, 'CloudSol', '云方案', '20260101-2', ?, '/rc/logo.png')", SOL, CAT);
		TestHost.update("INSERT INTO rc_image (path, data) VALUES ('/rc/logo.png', ?)", (Object) LOGO);
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject("iscr_app_apply");
		app.set("id", APP);
		app.set("number", "test_app");
		// publickey holds the key under test. The server was started with k1, so any other value
		// should fail the signature check.
		app.set("publickey", key);
		app.set("status", "B");
		app.set("server_url", "http://localhost:" + server.getPort());
		// Tenant and account are taken from the current request context.
		app.set("tenantid", RequestContext.get().getTenantId());
		app.set("accountid", RequestContext.get().getAccountId());
		SaveServiceHelper.save(new DynamicObject[] { app });
		// The job takes no parameter, and run returns the final job state.
		jobId = JobEngine.submit(new UpdateCloudSolutionJob("UpdateCloudSolutionJobTest", null));
		return TestHost.waitForJob(jobId);
	}

	@Test
	public void savesTheCloudCategoriesAndSolutions() throws Exception {
		assertEquals("COMPLETE", run("k1"));
		assertEquals("云分类", TestHost.query("SELECT fname FROM t_isc_solution_category WHERE fid = ?", CAT).get(0).get("fname"));
		List<DataRow> rows = TestHost.query("SELECT fnumber, fversion, fparent, fisnew, flogo FROM t_isc_solution_center_m WHERE fid = ?", SOL);
		assertEquals("CloudSol", rows.get(0).get("fnumber"));
		assertEquals("20260101-2", rows.get(0).get("fversion"));
		// fparent must hold the remote category id.
		assertEquals(CAT, ((Number) rows.get(0).get("fparent")).longValue());
		assertEquals("1", String.valueOf(rows.get(0).get("fisnew")).trim());
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// flogo is the image file service path where the logo was saved. Its bytes are read one at
		// a time and must equal LOGO.
		try (InputStream in = FileServiceFactory.getImageFileService().getInputStream((String) rows.get(0).get("flogo"))) {
			for (int b; (b = in.read()) >= 0;) {
				image.write(b);
			}
		}
		assertArrayEquals(LOGO, image.toByteArray());
	}

	@Test
	public void aWrongSignatureIsRefused() throws Exception {
		assertEquals("FAILED", run("wrong"));
		DataRow job = TestHost.query("SELECT fremark_tag FROM t_isc_job_inst WHERE fid = ?", jobId).get(0);
		// The job remark must contain the expected signature-failure text, and neither the
		// category nor the solution may exist here.
		assertTrue(String.valueOf(job.get("fremark_tag")).contains("签名校验失败"));
		assertTrue(TestHost.query("SELECT fid FROM t_isc_solution_category WHERE fid = ?", CAT).isEmpty());
		assertTrue(TestHost.query("SELECT fid FROM t_isc_solution_center_m WHERE fid = ?", SOL).isEmpty());
	}
}
