/*
 * Script wrapper over Crypto.rsa in encrypt mode: args[0] is the plain text and args[1] the key,
 * and key or data errors come from Crypto.rsa.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/** RSA_Encrypt(text, key): RSA加密, 返回Base64密文; null 得 null */
public class RSA_Encrypt implements NativeFunction {
	@Override
	public String name() {
		return "RSA_Encrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		return text == null ? null : Crypto.rsa(text, D.s(args[1]), true);
	}
}
