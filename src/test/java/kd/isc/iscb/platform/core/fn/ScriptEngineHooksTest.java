package kd.isc.iscb.platform.core.fn;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.script.core.ScriptError;

/** The lock and error text that Functions hands to the script engine, used by scripts compiled through IscScript. */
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
		// The same key path sync locks. While it is held here, sync must fail after its wait of 50
		// instead of running the function.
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
		// tryLock succeeding proves sync released the lock after the call.
		assertTrue("released after the call", held.tryLock());
		held.unlock();
	}

	@Test
	public void errorValuesAreWrittenByThePlatformSerializer() {
		Object r = run("try { nosuch(); } catch (e) { return String.FormatJson({error: e}); }");
		// The caught error is written as its message text, not as an object.
		assertEquals("{\"error\":\"Script error at line 1: nosuch is not defined\"}", r);
	}
}
