// Stand-in for the host platform's API (kd.bos): a text with one value per language (language id -> text); the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;
	public static final String CURRENT = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	@Override
	public String getLocaleValue() {
		return get(CURRENT);
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	/** The value in the default language (zh_CN). */
	public String getDefaultItem() {
		return get("zh_CN");
	}

	public void setLocaleValue(String value) {
		put(CURRENT, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
