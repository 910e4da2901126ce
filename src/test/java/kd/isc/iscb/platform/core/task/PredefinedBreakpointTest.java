package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.debug.PredefinedBreakpointManager;
import kd.isc.iscb.util.script.parser.Program;

/** Predefined breakpoints: registered by resource id, they attach to a script when it is compiled; ids of other accounts are refused. */
public class PredefinedBreakpointTest {
	@Test
	public void breakpointsAttachOnCompile() throws Exception {
		TestHost.boot();
		try {
			PredefinedBreakpointManager.registerBreakpoints(Collections.singletonMap("prog@other", Arrays.asList(1)));
			fail("id of another account accepted");
		} catch (IllegalArgumentException expected) {
		}
		String text = "x = 1;\ny = x + 1; // " + UUID.randomUUID();
		String id = Program.parse(text, null).getResourceId();
		PredefinedBreakpointManager.mqRegisterBreakpoints(Collections.<String, List<Integer>>singletonMap(id, Arrays.asList(2)));
		try {
			assertEquals("[2]", Program.parse(text, null).collectBreakpoints().toString());
		} finally {
			PredefinedBreakpointManager.mqClearBreakpoints(id);
		}
		assertEquals("[]", Program.parse(text, null).collectBreakpoints().toString());
	}
}
