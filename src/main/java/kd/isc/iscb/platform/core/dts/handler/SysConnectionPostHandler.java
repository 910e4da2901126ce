/*
 * Gives each imported connection record two fresh codes and sets its connection type to EAS. Each
 * code is the result of a static method named code, found by reflection and applied to the text of
 * a random double.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.lang.reflect.Method;
import java.security.SecureRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.except.IscBizException;

public class SysConnectionPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		try {
			Class<?> clazz = Class.forName("kd.isc.base.util.aes.MD5Util");
			Method m = clazz.getDeclaredMethod("code", String.class);
			SecureRandom rd = new SecureRandom();
			String assigncode = (String) m.invoke(null, String.valueOf(rd.nextDouble()));
			String encryptcode = (String) m.invoke(null, String.valueOf(rd.nextDouble()));
			o.set("assigncode", assigncode);
			o.set("encryptcode", encryptcode);
			o.set("connectiontype", "EAS");// 视为EAS外部集成系统
		} catch (Exception e) {
			throw new IscBizException("外部集成系统插件类没有找到！", e);
		}

	}

}
