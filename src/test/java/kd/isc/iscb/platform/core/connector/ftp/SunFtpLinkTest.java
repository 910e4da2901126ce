package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.connector.ftp.script.function.Exists;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetString;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;

/** FTP link through the JDK client sun.net.ftp (FtpConnectionFactory), passive data connections. */
public class SunFtpLinkTest extends FtpLinkCases {
	@BeforeClass
	public static void setUp() throws Exception {
		start("sun", "kd.isc.iscb.platform.core.connector.ftp.FtpConnectionFactory", "Passive");
	}

	/** a script's Java call by link number opens the link through the licence check: no licence, no connection */
	@Test
	public void withoutLicenceTheLinkIsRefused() {
		try {
			Exists.exists(ok, "/");
			fail("an FTP link was opened without a licence");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有许可"));
		}
	}

	/** the JDK connector fails on a file that is not there (its size is asked first) */
	@Test
	public void missingFileFails() {
		try (FtpConnectionWrapper cn = open(okId)) {
			new GetBytes().call(null, new Object[] { cn, "/", "none.txt" });
			fail("read a missing file");
		} catch (IscFtpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("550"));
		}
	}

	/** a folder and a file with non-ASCII names on a UTF-8 link are listed and read by their names */
	@Test
	public void nonAsciiNamesAreListedAndRead() throws Exception {
		write("数据/编码.txt", "x".getBytes(StandardCharsets.UTF_8));
		try (FtpConnectionWrapper cn = open(okId)) {
			assertEquals("编码.txt", cn.list("/数据").get(0).getFileName());
			assertEquals("x", new GetString().call(null, new Object[] { cn, "/数据", "编码.txt", "UTF-8" }));
		}
	}
}
