package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.isc.iscb.util.dt.D;

/**
 * One field of an API document: name, data type, description and up to three flags, whose meaning depends on the
 * API kind: (is array, required, default value) for script and external APIs, (primary key, required, judge key) for
 * integration object APIs.
 */
public class ApiToXmlPropStruct {
	private final String name;
	private final String dataType;
	private String desc;
	private final Boolean one;
	private final Boolean two;
	private final Object three;
	private boolean refDesc;

	public ApiToXmlPropStruct(String name, String dataType, String desc) {
		this(name, dataType, desc, null, null, null);
	}

	public ApiToXmlPropStruct(String name, String dataType, String desc, Boolean isArray) {
		this(name, dataType, desc, isArray, null, null);
	}

	public ApiToXmlPropStruct(String name, String dataType, String desc, Boolean one, Boolean two, Object three) {
		this.name = name;
		this.dataType = dataType;
		this.desc = desc;
		this.one = one;
		this.two = two;
		this.three = three;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDesc() {
		return desc;
	}

	/** a reference field passed as a whole: its value is the referenced record's number */
	public void setDesc() {
		if (!refDesc) {
			refDesc = true;
			desc = (desc == null ? "" : desc) + "（传入编码）";
		}
	}

	/** is array, or primary key */
	public boolean isTrueOne() {
		return Boolean.TRUE.equals(one);
	}

	/** required */
	public boolean isTrueTwo() {
		return Boolean.TRUE.equals(two);
	}

	/** judge key */
	public boolean isTrueThree() {
		return Boolean.TRUE.equals(three);
	}

	/** the default value (script and external APIs) */
	public String getDefaultValue() {
		return three instanceof Boolean ? null : D.s(three);
	}
}
