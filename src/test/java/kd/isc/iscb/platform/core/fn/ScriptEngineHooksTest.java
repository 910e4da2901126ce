package kd.isc.iscb.platform.core.fn;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.core.ScriptError;

/** The lock, error text and memory control that Functions hands to the script engine, used by scripts compiled through IscScript. */
public class ScriptEngineHooksTest {
	@BeforeClass
	public static void boot() {
		TestHost.boot();
		IscScript.compile("1"); // Functions' initialisation, as the program's first script does
	}

	private static Object run(String script) {
		return IscScript.compile(script).eval();
	}

	@Test
	public void syncTakesTheHostLockOfItsKey() {
		String script = "return sync('ScriptEngineHooksTest', 50, function() { return 'done'; });";
		DLock held = DLock.create("/isc/script/sync/ScriptEngineHooksTest");
		assertTrue(held.tryLock());
		try {
			run(script);
			fail("the lock is held by another");
		} catch (ScriptError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("was not got"));
		} finally {
			held.unlock();
		}
		assertEquals("done", run(script));
		assertTrue("released after the call", held.tryLock());
		held.unlock();
	}

	@Test
	public void errorValuesAreWrittenByThePlatformSerializer() {
		Object r = run("try { nosuch(); } catch (e) { return String.FormatJson({error: e}); }");
		assertEquals("{\"error\":\"Script error at line 1: nosuch is not defined\"}", r);
	}

	@Test
	public void growingScriptIsRefusedWhenMemoryIsShort() throws Exception {
		List<byte[]> fill = new ArrayList<byte[]>();
		try {
			long end = System.currentTimeMillis() + 15000;
			while (!MemoryUtil.isMemoryShort()) {
				assertTrue("memory did not become short", System.currentTimeMillis() < end);
				MemoryUsage u = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
				if ((double) u.getUsed() / u.getMax() < 0.9) {
					fill.add(new byte[16 << 20]);
				} else {
					Thread.sleep(50);
				}
			}
			run("var s = 'x'; for (var i = 0; i < 16; i++) s = s + s;\nvar a = [];\nfor (var i = 0; i < 2048; i++) a[i] = s + i;");
			fail("the script was not refused");
		} catch (ScriptError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("memory is short"));
		} finally {
			fill.clear();
			System.gc();
			while (MemoryUtil.isMemoryShort()) {
				Thread.sleep(50);
			}
		}
	}
}
