/*
 * Builds a repeatable key for a record from its judge fields, with the hash form chosen by
 * matching the whole expression text. eval hands off to generateKey, which compares the text
 * against fixed patterns and calls one calc method. Each calc method first gets a key string from
 * calcKeys. calcKeys picks the judge field list from the transformer by the assembler's path depth
 * and lets TableUtil build the string from the record's values. Equal field values therefore give
 * equal keys.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;

/**
 * BOS超主键
 *
 */
public class SuperKey implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return generateKey(expr, param, data, assembler);
	}

	/**
	 * BOS超主键。
	 * 
	 * <pre>
	 * #{md5($keys)}
	 * #{boid($keys,3b25add500006552)}
	 * #{md5i64($keys)}
	 * #{mur($keys)}
	 * #{mur32($keys)}
	 * </pre>
	 */
	private Object generateKey(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {

		// These are exact string comparisons, so extra spaces or a different case inside the
		// braces fall through to the exception at the end.
		if ("#{md5($keys)}".equals(expr)) {
			return calcMd5OfKeys(param, data, assembler);
		}
		if ("#{mur($keys)}".equals(expr)) {
			return calcMur64OfKeys(param, data, assembler);
		}
		if ("#{md5s18($keys)}".equals(expr)) {
			return calcMd5S18OfKeys(param, data, assembler);
		}
		if ("#{mur32($keys)}".equals(expr)) {
			return calcMur32OfKeys(param, data, assembler);
		}
		// The boid form carries a hex argument after the comma, so it can only be matched by
		// prefix.
		if (expr.startsWith("#{boid($keys,")) {
			return calcBOSID(param, data, expr, assembler);
		}
		if (expr.startsWith("#{md5i64($keys)}")) {
			return calcMd5I64(param, data, assembler);
		}
		// Unknown expression text is rejected here instead of yielding a null key.
		throw new IllegalArgumentException(expr);
	}

	/**
	 * 静态表达式: 基于关键字来计算MD5的哈希值。存储为64位整数。
	 * 
	 * <pre>
	 * #{md5i64($keys)}
	 * </pre>
	 */
	private Object calcMd5I64(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		// Only this form trims the key string before hashing, so values that differ only in outer
		// whitespace hash alike.
		String keys = calcKeys(param, data, assembler).trim();
		return Hash.md5i64(keys.getBytes(D.UTF_8));
	}

	/**
	 * 生成BOSID的Base64表现形式
	 */
	private Object calcBOSID(DataCopyTransformer param, Map<String, Object> data, String expr,
			PropertyAssembler assembler) {

		// value can't be trimmed!
		String keys = calcKeys(param, data, assembler);
		byte[] hash = Hash.md5(keys.getBytes(D.UTF_8));

		// The hex text between the first comma and the first ')' is decoded, e.g.
		// "#{boid($keys,0a0b)}" gives the two bytes 0x0a and 0x0b.
		byte[] bostype = Hex.decode(expr.substring(expr.indexOf(',') + 1, expr.indexOf(')')));

		return compositeBOID(hash, bostype);
	}

	/**
	 * Puts the digest first and the type bytes after it. A 16-byte MD5 digest plus 8 type bytes
	 * makes 24 bytes, which standard Base64 writes as 32 characters.
	 */
	private Object compositeBOID(byte[] hash, byte[] bostype) {
		byte[] tmp = new byte[hash.length + bostype.length];
		System.arraycopy(hash, 0, tmp, 0, hash.length);
		System.arraycopy(bostype, 0, tmp, hash.length, bostype.length);

		return new String(Base64.encode(tmp), StandardCharsets.UTF_8);
	}

	private Object calcMd5OfKeys(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		String keys = this.calcKeys(param, data, assembler);
		// Passes the String itself to the String overload of Hash.md5 rather than its UTF-8 bytes.
		return Hash.md5(keys);
	}

	private Object calcMur64OfKeys(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		String keys = this.calcKeys(param, data, assembler);
		// Math.abs drops the sign, so a hash and its negation give the same key.
		return Math.abs(Hash.mur64(keys.getBytes(D.UTF_8)));
	}

	private Object calcMd5S18OfKeys(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		String keys = this.calcKeys(param, data, assembler);
		// Of the 24 Base64 characters for the 16-byte digest, only the first 18 are kept, and each
		// '+' becomes '-'.
		return new String(Base64.encode(Hash.md5(keys.getBytes(D.UTF_8))), 0, 18, D.UTF_8).replace('+', '-');
	}

	private Object calcMur32OfKeys(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		String keys = calcKeys(param, data, assembler);
		// Same as the 64-bit form, but with a 32-bit murmur hash.
		return Math.abs(Hash.mur32(keys.getBytes(D.UTF_8)));
	}

	private String calcKeys(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		List<String> judgeFields = getJudgeFields(param, assembler);
		return TableUtil.calcKeys(data, judgeFields);
	}

	/**
	 * Path length 1 uses the header judge fields. Length 2 uses the judge fields of the entry
	 * named by path element 0. Deeper paths are rejected.
	 */
	private List<String> getJudgeFields(DataCopyTransformer param, PropertyAssembler assembler) {
		if (assembler.getPathLength() == 1) {
			return param.getJudgeFields();
		}
		if (assembler.getPathLength() == 2) {
			return param.getEntryJudgeFields(assembler.getPath(0));
		}
		throw new UnsupportedOperationException("TODO-" + assembler);
	}
}
