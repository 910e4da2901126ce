/*
 * Value holder for an API parsed from an external definition. The constructor sets every field
 * once, and afterwards only the data-source group id can be changed. The input and output lists
 * are kept as the references passed in.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/**
 * 解析得到的外部API模型: 编码、名称、数据源、服务地址 ("METHOD://path")、说明及入参/出参.
 */
public class ApiModel implements Model {
	private static final long serialVersionUID = 1L;

	private String number;
	private String name;
	private long groupId;
	private String url;
	private String desc;
	private List<ApiParam> inputs;
	private List<ApiParam> outputs;

	public ApiModel(String number, String name, long groupId, String url, String desc, List<ApiParam> inputs,
			List<ApiParam> outputs) {
		this.number = number;
		this.name = name;
		this.groupId = groupId;
		this.url = url;
		this.desc = desc;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getUrl() {
		return url;
	}

	public String getDesc() {
		return desc;
	}

	public List<ApiParam> getInputs() {
		return inputs;
	}

	public List<ApiParam> getOutputs() {
		return outputs;
	}
}
