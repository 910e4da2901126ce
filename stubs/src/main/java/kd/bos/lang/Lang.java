// Stand-in for the host platform's API (kd.bos): the languages; the current one is the request context's.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, en_US, zh_TW;

	public static Lang get() {
		return RequestContext.get().getLang();
	}
}
