/*
 * Constants for a record's enable switch: the field name, plus the values "1" and "0" for enabled
 * and disabled.
 */
package kd.isc.iscb.platform.core.constant;

public final class EnableConstants {
	
	/**
	 * 启用开关字段
	 */
	public static final String FIELD = "enable";
	
	/**
	 * 启用
	 */
	public static final String ENABLE = "1";
	
	/**
	 * 禁用
	 */
	public static final String DISABLE = "0";

}
