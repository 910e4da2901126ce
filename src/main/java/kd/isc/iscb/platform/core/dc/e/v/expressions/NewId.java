/*
 * Expression that generates a new identifier, with the kind chosen by the exact expression text: a
 * UUID string, an IDService long, a non-negative int hash, a short Base64 string, or Base64 of
 * random bytes joined with a hex type code. An array at the assembler's path gets a fresh ID in
 * each slot.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class NewId implements Expression {


	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return generateId(expr, data, assembler);
	}

	private Object generateId(String expr, Map<String, Object> data, PropertyAssembler assembler) {
		// The current value only decides the shape of the result: an array keeps its length, but
		// its old contents are overwritten.
		Object value = PropertyEvaluator.getValue(data, assembler.getPath());
		if (value instanceof Object[]) {
			Object[] list = (Object[]) value;
			for (int i = 0; i < list.length; i++) {
				list[i] = newId(expr);
			}
			return list;
		} else {
			return newId(expr);
		}
	}

	private Object newId(String expr) {
		if ("#{new_uuid()}".equals(expr)) {
			return UUID.randomUUID().toString();
		} else if ("#{new_int_id()}".equals(expr)) {
			return IDService.get().genLongId();
		} else if ("#{new_int32_id()}".equals(expr)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// The mask clears the sign bit, so a hash of -5 (0xFFFFFFFB) becomes 2147483643 and
			// the result is never negative.
			return 0x7fffffff & Hash.mur32(bytes);
		} else if ("#{new_string_id()}".equals(expr)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// Keeps characters 2 to 19 of the Base64 text, 18 in all, and swaps '+' for '_'.
			return new String(Base64.encode(bytes), StandardCharsets.UTF_8).substring(2, 20).replace('+', '_');
		} else if (expr.startsWith("#{new_boid(")) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			String type = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));
			byte[] bostype = Hex.decode(type);
			return compositeBOID(bytes, bostype);
		} else {
			throw new UnsupportedOperationException(expr);
		}
	}

	/**
	 * The random bytes come first and the type code bytes follow, then the whole array is
	 * Base64-encoded.
	 */
	private static Object compositeBOID(byte[] hash, byte[] bostype) {
		byte[] tmp = new byte[hash.length + bostype.length];
		System.arraycopy(hash, 0, tmp, 0, hash.length);
		System.arraycopy(bostype, 0, tmp, hash.length, bostype.length);
		return new String(Base64.encode(tmp), StandardCharsets.UTF_8);
	}

	

}
