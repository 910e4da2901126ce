/*
 * Script function that joins the bytes of a fresh random UUID with the hex-decoded type argument
 * and returns them as Base64 text.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/** NewBOID(bosType): 新的BOS对象ID, 即 Base64(UUID字节 + 对象类型的十六进制字节) */
public class NewBOID implements NativeFunction {
	@Override
	public String name() {
		return "NewBOID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		byte[] hash = StringUtil.toBytes(UUID.randomUUID());
		// args[0] is read without a length check, so a call needs at least the type argument,
		// given in hex.
		byte[] type = Hex.decode(D.s(args[0]));
		byte[] tmp = new byte[hash.length + type.length];
		System.arraycopy(hash, 0, tmp, 0, hash.length);
		System.arraycopy(type, 0, tmp, hash.length, type.length);
		return new String(Base64.encode(tmp), StandardCharsets.UTF_8);
	}
}
