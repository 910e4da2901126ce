// Stand-in for the host platform's API (kd.bos): simplified to traditional Chinese with ICU4J's Hans-Hant transliterator.
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public class STConverter {
	private static final Transliterator S2T = Transliterator.getInstance("Hans-Hant");

	public static String sc2tc(String s) {
		return s == null ? null : S2T.transliterate(s);
	}
}
