/*
 * Script wrapper over Crypto.sm4 in encrypt mode: args[0] is the plain text and args[1] the key,
 * and the key length check happens in Crypto.sm4.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/** SM4Encrypt(text, key): SM4加密, 返回Base64密文; null 得 null */
public class SM4Encrypt implements NativeFunction {
	@Override
	public String name() {
		return "SM4Encrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		return text == null ? null : Crypto.sm4(text, D.s(args[1]), true);
	}
}
