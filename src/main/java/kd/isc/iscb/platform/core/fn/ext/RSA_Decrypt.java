/*
 * Script wrapper over Crypto.rsa in decrypt mode: args[0] is the Base64 cipher text and args[1]
 * the key, and key or data errors come from Crypto.rsa.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/** RSA_Decrypt(base64, key): RSA解密, 返回文本; null 得 null */
public class RSA_Decrypt implements NativeFunction {
	@Override
	public String name() {
		return "RSA_Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		return text == null ? null : Crypto.rsa(text, D.s(args[1]), false);
	}
}
