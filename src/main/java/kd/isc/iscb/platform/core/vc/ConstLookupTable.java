/*
 * Converts source values through a fixed lookup table parsed from the rule's configured text, one
 * entry per line; the constructor fills the map and an optional result type, and cast looks values
 * up and narrows hits to that type.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

class ConstLookupTable extends AbstractValueConversionRule {

	private Map<String, String> mapping = new HashMap<String, String>();
	private DataType dt = DataTypeUtil.ANSI_STRING_TYPE;

	ConstLookupTable(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		// The tlb_tag text takes precedence over tlb; with neither, construction fails.
		String s = D.s(cfg.get("tlb_tag"));
		if (s == null) {
			s = D.s(cfg.get("tlb"));
		}
		if (s == null) {
			throw new NullPointerException("规则（" + cfg.get("number") + "）没有配置映射规则。");
		}
		for (String item : s.split("\\n")) {
			item = D.s(item);
			if (item == null) {
				continue;
			}
			// A trailing semicolon is dropped, so "A:1;" splits at its first colon into key A and
			// value 1.
			if (item.endsWith(";")) {
				item = item.substring(0, item.length() - 1);
			}
			int i = item.indexOf(':');
			// Requiring i > 0 rejects a leading colon, and a repeated key overwrites the earlier
			// entry.
			if (i > 0) {
				String key = D.s(item.substring(0, i));
				String value = D.s(item.substring(i + 1));
				mapping.put(key, value);
			} else if (item.startsWith("declare")) {
				// A declare line sets the result type from the text after its last space.
				i = item.lastIndexOf(' ');
				if (i > 0) {
					dt = DataTypeUtil.getDataType(item.substring(i+1).trim());
				}
			}
		}
		
	}

	@Override
	public Object cast(String param) {
		String value = mapping.get(param);
		DynamicObject cfg = getRuleConfig();
		// An unmapped value fails only when no default_value is configured; otherwise cast returns
		// null for it.
		if (value == null && D.s(cfg.get("default_value")) == null) {
			String msg = "源字段的值为\"" + param + "\"，到目标字段转换失败。" +
						"\n失败原因：常量转换规则的转换表中不存在源值为\"" + param + "\"的映射关系。" +
						"\n解决办法：请通过\"数据集成-值转换规则\"菜单路径，打开值转换规则列表，使用编码\"" + D.s(cfg.get("number")) + "\"过滤出本次转换失败的规则，在其转换表中维护源数据和目标数据的映射关系。";
			throw new IscBizException(msg);
		}
		return value == null ? null : dt.narrow(value);
	}

	@Override
	public boolean useDbCache() {
		return false;
	}

	@Override
	public boolean useRedisCache() {
		return false;
	}

}
