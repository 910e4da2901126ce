/*
 * Runs one set of FTP link checks against an embedded Apache FtpServer, once for each connector
 * subclass. Each subclass calls start from its @BeforeClass with a kind, a factory class and an
 * attr9 mode. start boots the host and opens a server on a free loopback port, for one user whose
 * home is a new temp folder. It then registers a connection type for the factory and saves three
 * links: right password, wrong password, and a 4-byte read limit. All of this is static and shared
 * by the tests of one subclass. Tests act through the links and check results directly in the home
 * folder with read and write. stop deletes every row whose number starts with PREFIX, then the
 * folder.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Delete;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Exists;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetString;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.platform.core.connector.sunftp.FtpCommand;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.util.except.IscBizException;

import sun.net.ftp.FtpDirEntry;

/**
 * The jobs of an FTP link (connection type registered with its factory class) against an embedded FTP server whose
 * user home is a temp folder; ApacheFtpLinkTest and SunFtpLinkTest run them for each connector.
 */
public abstract class FtpLinkCases {
	/**
	 * Every connection type and link number starts with this, and stop deletes by LIKE on it, so
	 * all rows these tests create are caught.
	 */
	static final String PREFIX = "FtpLinkTest";
	static FtpServer server;
	static File home;
	static String type, ok, bad, small;
	/**
	 * Ids of the three links, used with open and ConnectionManager.test; the numbers above are for
	 * the by-number Java calls.
	 */
	static long okId, badId, smallId;

	static void start(String kind, String factoryClass, String mode) throws Exception {
		TestHost.boot();
		home = Files.createTempDirectory(PREFIX).toFile();
		int port;
		// A throwaway socket on port 0 obtains a free port number and is closed at once, so the
		// FTP listener can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(port);
		// The server listens only on loopback, matching the server_ip every link is given.
		lf.setServerAddress("127.0.0.1");
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("isc");
		u.setPassword("s3cret");
		u.setHomeDirectory(home.getAbsolutePath());
		// Write permission lets the user upload, create folders and delete, which the script tests
		// need.
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();

		type = PREFIX + "_" + kind;
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		t.set("number", type);
		t.set("name", "FTP " + kind);
		t.set("factory_class", factoryClass);
		SaveServiceHelper.save(new DynamicObject[] { t });
		DatabaseType.resetEnvironment(); // the connection type list's "refresh environment"
		ok = type + "_ok";
		bad = type + "_bad";
		small = type + "_small";
		// The "small" link sets attr8 to 4, so readAboveMaxSizeFails' 5-byte file exceeds it.
		okId = link(ok, port, "s3cret", mode, null);
		badId = link(bad, port, "wrong", mode, null);
		smallId = link(small, port, "s3cret", mode, "4");
	}

	/**
	 * Saves an enabled link of the registered type. The password goes into newpwd, mode into attr9
	 * and maxSize into attr8. The link belongs to the current request's account.
	 */
	private static long link(String number, int port, String pwd, String mode, String maxSize) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("number", number);
		o.set("name", number);
		o.set("database_type", type);
		o.set("state", "S");
		o.set("server_ip", "127.0.0.1");
		o.set("server_port", String.valueOf(port));
		o.set("user", "isc");
		o.set("newpwd", pwd);
		o.set("charset", "UTF-8");
		o.set("attr9", mode);
		o.set("attr8", maxSize);
		o.set("current_account", RequestContext.get().getAccountId());
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o.getLong("id");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		// The _l rows are deleted first, while the subquery can still find their base rows.
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber LIKE '" + PREFIX + "%')");
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber LIKE '" + PREFIX + "%'");
		TestHost.update("DELETE FROM t_iscb_connection_type_l WHERE fid IN (SELECT fid FROM t_iscb_connection_type WHERE fnumber LIKE '" + PREFIX + "%')");
		TestHost.update("DELETE FROM t_iscb_connection_type WHERE fnumber LIKE '" + PREFIX + "%'");
		// Reset again after the type row is gone, so the environment no longer holds it.
		DatabaseType.resetEnvironment();
		delete(home);
	}

	/**
	 * Deletes depth first: children go before their folder, because a folder with content is not
	 * removed. A plain file lists as null, which ends the recursion; a null root does nothing.
	 */
	private static void delete(File f) {
		File[] fs = f == null ? null : f.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			delete(fs[i]);
		}
		if (f != null) {
			f.delete();
		}
	}

	/**
	 * The licence covers only opening the connection. The caller owns the returned wrapper and
	 * closes it, as every test does with try-with-resources.
	 */
	static FtpConnectionWrapper open(long id) {
		ConnectionManager.pushResLicense(true);
		try {
			return (FtpConnectionWrapper) ConnectionManager.getConnection(id);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * read and write act on the home folder directly, bypassing FTP, so tests can prepare content
	 * or inspect results. write creates missing parent folders.
	 */
	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.UTF_8);
	}

	static void write(String path, byte[] data) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	@Test
	public void testLinkAndWorkingDirectory() {
		ConnectionManager.test(okId);
		try (FtpConnectionWrapper cn = open(okId)) {
			// A fresh session starts in the user's home, which the server shows as "/".
			assertEquals("/", cn.getWorkingDirectory());
		}
	}

	@Test
	public void wrongPasswordFailsTheTest() {
		try {
			ConnectionManager.test(badId);
			fail("logged in with a wrong password");
		} catch (IscBizException e) {
			// 530 is the FTP reply for a failed login.
			assertTrue(e.getMessage(), e.getMessage().contains("530"));
		}
	}

	/** a target script of a data copy or a service flow: the connection is a script variable, the Ftp functions act on it */
	@Test
	public void scriptUploadListDownloadDelete() throws Exception {
		try (FtpConnectionWrapper cn = open(okId)) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("$tar", cn);
			ctx.put("v1", "v1".getBytes(StandardCharsets.UTF_8));
			ctx.put("v2", "第二版".getBytes(StandardCharsets.UTF_8));
			ctx.put("bin", new ByteArrayInputStream(new byte[] { 0, 1, (byte) 255 }));
			// a.txt is first uploaded as "v1" (2 bytes), then replaced with "第二版". That text is 3
			// characters of 3 UTF-8 bytes each, hence size 9. sub is created as a folder.
			List<?> r = (List<?>) IscScript.compile("Ftp.putBytes($tar, '/out/day1', 'a.txt', v1, false);"
					+ " Ftp.putBytes($tar, '/out/day1', 'a.txt', v2, true);" // an update replaces the file
					+ " Ftp.putInputStream($tar, '/out/day1/', 'b.bin', bin, true); Ftp.mkdir($tar, '/out/day1/sub');"
					+ " var files = Ftp.list($tar, '/out/day1', 'FILE'); var all = Ftp.list($tar, '/out/day1', 'ALL');"
					+ " var text = Ftp.getString($tar, '/out/day1', 'a.txt', 'UTF-8'); var bytes = Ftp.getBytes($tar, '/out/day1', 'b.bin');"
					+ " var had = Ftp.exists($tar, '/out/day1/a.txt'); Ftp.delete($tar, '/out/day1', 'a.txt');"
					+ " return [files, all, text, bytes, had, Ftp.exists($tar, '/out/day1/a.txt'), Ftp.exists($tar, '/out/day1/')];", ctx).eval();
			List<?> files = (List<?>) r.get(0);
			// The FILE listing holds only a.txt and b.bin; sub appears only in the ALL listing.
			assertEquals(2, files.size());
			Map<?, ?> a = (Map<?, ?>) files.get(names(files).indexOf("a.txt"));
			assertEquals(9L, ((Number) a.get(FtpFile.FILE_SIZE)).longValue());
			assertEquals("txt", a.get(FtpFile.FILE_EXT));
			assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.bin", "sub")), new HashSet<String>(names((List<?>) r.get(1))));
			assertEquals("第二版", r.get(2));
			assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, (byte[]) r.get(3));
			// Elements 4 to 6 are: a.txt existed before the delete, it is gone after, and the
			// folder path with its trailing slash still exists.
			assertEquals(Arrays.asList(true, false, true), r.subList(4, 7));
			assertFalse(new File(home, "out/day1/a.txt").exists());
			assertTrue(new File(home, "out/day1/sub").isDirectory());
		}
	}

	/** rmdir removes the folder with what it holds */
	@Test
	public void rmdirRemovesFolderWithContent() throws Exception {
		// Content is nested two levels deep, so rmdir must remove recursively and not only an
		// empty folder.
		write("old/x/y.txt", new byte[] { 1 });
		write("old/z.txt", new byte[] { 2 });
		try (FtpConnectionWrapper cn = open(okId)) {
			assertEquals(true, IscScript.compile("return Ftp.rmdir($tar, '/old');", Collections.<String, Object> singletonMap("$tar", cn)).eval());
		}
		assertFalse(new File(home, "old").exists());
	}

	private static List<String> names(List<?> files) {
		List<String> names = new java.util.ArrayList<String>();
		for (Object f : files) {
			names.add((String) ((Map<?, ?>) f).get(FtpFile.FILE_NAME));
		}
		return names;
	}

	/** the Java forms of the functions take the link's number; FtpCommand puts text content */
	@Test
	public void callsByLinkNumberAndCommands() throws Exception {
		ConnectionManager.pushResLicense(true);
		try {
			String gbk = "编码";
			// GBK bytes round-trip only if GetString decodes with the charset it is given. The
			// relative "in" and the absolute "/in" reach the same folder.
			assertTrue(PutBytes.put(ok, "in", "c.txt", gbk.getBytes(Charset.forName("GBK")), true));
			assertEquals(gbk, GetString.get(ok, "in", "c.txt", "GBK"));
			assertTrue(Exists.exists(ok, "/in/c.txt"));
			assertTrue(Delete.delete(ok, "/in", "c.txt"));
			assertFalse(new File(home, "in/c.txt").exists());
			try (FtpConnectionWrapper cn = open(okId)) {
				// The text lands byte for byte in the file, as read back directly from the home
				// folder.
				assertTrue(FtpCommand.put(cn, "/in2", "d.csv", "x,y", true));
				assertEquals("x,y", read("in2/d.csv"));
				List<Map<String, Object>> dirs = FtpCommand.list(cn, "/", FtpDirEntry.Type.DIR);
				assertTrue(names(dirs).containsAll(Arrays.asList("in", "in2")));
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/** attr8 limits the size of a file read */
	@Test
	public void readAboveMaxSizeFails() throws Exception {
		// 5 bytes against the small link's limit of 4; the message must state both sizes.
		write("big/e.txt", "12345".getBytes(StandardCharsets.UTF_8));
		try (FtpConnectionWrapper cn = open(smallId)) {
			new GetString().call(null, new Object[] { cn, "/big", "e.txt", "UTF-8" });
			fail("read a file above attr8");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("最大支持获取文件大小为[4 字节], 实际文件大小为[5 字节]"));
		}
	}
}
