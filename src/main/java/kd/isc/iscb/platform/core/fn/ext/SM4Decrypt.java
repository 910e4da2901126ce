/*
 * Script wrapper over Crypto.sm4 in decrypt mode: args[0] is the Base64 cipher text and args[1]
 * the key, and length and padding checks happen in Crypto.sm4.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/** SM4Decrypt(base64, key): SM4解密, 返回文本; null 得 null */
public class SM4Decrypt implements NativeFunction {
	@Override
	public String name() {
		return "SM4Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		return text == null ? null : Crypto.sm4(text, D.s(args[1]), false);
	}
}
