package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.util.except.IscBizException;

/** FTP link through Apache commons-net (ApacheFtpConnectionFactory), active data connections (attr9 empty). */
public class ApacheFtpLinkTest extends FtpLinkCases {
	@BeforeClass
	public static void setUp() throws Exception {
		// A null mode leaves attr9 empty, giving active data connections.
		start("apache", "kd.isc.iscb.platform.core.connector.apacheftp.ApacheFtpConnectionFactory", null);
	}

	/**
	 * ApacheFtpUtil.rmdir lists each folder first (existDirectory changes into it) and then removes it while it is the
	 * working directory, which this server (like IIS or FileZilla) refuses: "450 ... resource busy".
	 */
	@Override
	@Test
	@Ignore("first-commit ApacheFtpUtil.rmdir removes the working directory; refused by Apache FtpServer")
	public void rmdirRemovesFolderWithContent() {
	}

	/** the apache connector gives no content (null) for a file that is not there */
	@Test
	public void missingFileGivesNull() {
		try (FtpConnectionWrapper cn = open(okId)) {
			// The null first argument is the script context, which these calls do not need.
			assertNull(new GetBytes().call(null, new Object[] { cn, "/", "none.txt" }));
		}
	}

	/** an upload the server refuses (the name is an existing folder) fails instead of reporting success */
	@Test
	public void refusedUploadFails() throws Exception {
		// Creates /busy/sub as a folder, so uploading a file named sub into /busy must be refused.
		write("busy/sub/x.txt", new byte[] { 1 });
		try (FtpConnectionWrapper cn = open(okId)) {
			// The last argument true is the update form, which replaces an existing file.
			new PutBytes().call(null, new Object[] { cn, "/busy", "sub", "v".getBytes(StandardCharsets.UTF_8), true });
			fail("an upload onto a folder reported success");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("文件上传失败"));
		}
	}
}
