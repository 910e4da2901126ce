/*
 * Checks basic helpers of the util package: D's converters on null, blank, text, numbers and
 * timestamps, and Json round trips of nested maps and lists in compact and pretty form. It also
 * checks ReadLockFreeMap.putIfAbsent, ResourceBundle.C message templates and Hash digests. These
 * tests start no host.
 */
package kd.isc.iscb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.ResourceBundle;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class UtilBasicsTest {

	@Test
	public void conversionsOfD() {
		assertNull(D.s(null));
		assertEquals("12.50", D.s(new BigDecimal("12.50")));
		// D.l gives 0 for null and blank text and trims digits, and D.i truncates 3.7 to 3.
		assertEquals(0L, D.l(null));
		assertEquals(0L, D.l(" "));
		assertEquals(42L, D.l(" 42 "));
		assertEquals(3, D.i("3.7"));
		assertEquals(1000L, D.l(new Timestamp(1000L)));
		// Treated as true: "TRUE", "1", 1 and Boolean.TRUE; treated as false: null, "0", "false"
		// and "".
		assertTrue(D.x("TRUE") && D.x("1") && D.x(1) && D.x(Boolean.TRUE));
		assertFalse(D.x(null) || D.x("0") || D.x("false") || D.x(""));
		// D.n gives null for empty text and keeps the scale of a number, so 1.50 stays 1.50.
		assertNull(D.n(""));
		assertEquals(new BigDecimal("1.50"), D.n("1.50"));
		assertNull(D.t(null));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), D.t("2024-01-02 03:04:05"));
		// A slash-separated date with no time parses to midnight.
		assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), D.t("2024/01/02"));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), D.t("2024-01-02 03:04:05.123"));
		// The ISO text with Z is checked as epoch milliseconds, while the plain forms above are
		// compared with Timestamp.valueOf in the default zone.
		assertEquals(1704164645123L, D.t("2024-01-02T03:04:05.123Z").getTime());
		assertEquals(1704164645000L, D.t(1704164645000L).getTime());
		assertEquals("2024-01-02 03:04:05", D.s(Timestamp.valueOf("2024-01-02 03:04:05")));
	}

	@Test
	public void jsonRoundTripOfNestedMapsAndDates() {
		Timestamp t1 = Timestamp.valueOf("2024-05-06 07:08:09");
		Timestamp t2 = Timestamp.valueOf("2024-05-06 07:08:09.321");
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("when", t2);
		inner.put("amount", new BigDecimal("10.20"));
		inner.put("text", "a \"quoted\"\nline");
		List<Object> list = new ArrayList<Object>(Arrays.asList(1, null, true, inner));
		Map<String, Object> outer = new LinkedHashMap<String, Object>();
		outer.put("id", 123456789012L);
		outer.put("created", t1);
		outer.put("items", list);
		// Compact and pretty output must both parse back to the same values.
		for (boolean pretty : new boolean[] { false, true }) {
			@SuppressWarnings("unchecked")
			Map<String, Object> back = (Map<String, Object>) Json.toObject(Json.toString(outer, pretty));
			assertEquals(123456789012L, D.l(back.get("id")));
			// Timestamps come back in a form that D.t turns into the same instant, including t2's
			// milliseconds.
			assertEquals(t1, D.t(back.get("created")));
			List<?> items = (List<?>) back.get("items");
			assertEquals(4, items.size());
			assertNull(items.get(1));
			assertEquals(Boolean.TRUE, items.get(2));
			Map<?, ?> in = (Map<?, ?>) items.get(3);
			assertEquals(t2, D.t(in.get("when")));
			assertEquals(new BigDecimal("10.20"), in.get("amount"));
			assertEquals("a \"quoted\"\nline", in.get("text"));
			// Serializing the parsed result again gives the same compact text as the original map.
			assertEquals(Json.toString(outer), Json.toString(back));
		}
	}

	@Test
	public void putIfAbsentReturnsTheValueInTheMap() {
		ReadLockFreeMap<String, Object> map = new ReadLockFreeMap<String, Object>();
		Object first = new Object();
		Object second = new Object();
		// The first put returns the stored value itself rather than null; the second keeps the
		// first value and returns it.
		assertSame(first, map.putIfAbsent("k", first));
		assertSame(first, map.putIfAbsent("k", second));
		assertSame(first, map.get("k"));
	}

	@Test
	public void errorTemplatesAndStableHashes() {
		// #{n} placeholders are filled by argument position; #{2} has no argument and comes out
		// empty.
		ResourceBundle.C c = new ResourceBundle.C("“#{0}（#{1}）”#{2}", UtilBasicsTest.class);
		assertEquals("“a（b）”", c.create("a", "b").getMessage());
		assertEquals("b4963f3f3fad78673ba2744126ca2d52", Hash.mur32("abc"));
		// mur16 is the first 16 hex characters of mur32 for the same input.
		assertEquals(Hash.mur16("abc"), Hash.mur32("abc").substring(0, 16));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hash.md5("abc"));
	}
}
