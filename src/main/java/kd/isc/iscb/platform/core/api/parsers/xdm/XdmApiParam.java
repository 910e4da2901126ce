/*
 * Mutable bean for one parameter of an XDM export, with a getter and setter for every field and no
 * logic of its own.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

/**
 * XDM导出文档中的一个参数定义, 如
 * {"name":"number","type":"string","description":"","descriptionEn":"","id":"id_nrlk","isRequired":"false","exampleValues":"x","group":"upper"}
 */
public class XdmApiParam {
	private String name;
	private String type;
	private String description;
	private String descriptionEn;
	private String id;
	private boolean isRequired;
	private String exampleValues;
	private String group;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionEn() {
		return descriptionEn;
	}

	public void setDescriptionEn(String descriptionEn) {
		this.descriptionEn = descriptionEn;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Because the boolean field is named isRequired, its getter is isIsRequired, and under
	 * JavaBeans naming the property is still called isRequired. The sample in the class comment
	 * gives this value as a string.
	 */
	public boolean isIsRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public String getExampleValues() {
		return exampleValues;
	}

	public void setExampleValues(String exampleValues) {
		this.exampleValues = exampleValues;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
