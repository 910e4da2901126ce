// Stand-in for the host platform's API (kd.bos): what a form is opened with (form id, custom parameters, style, status, close callback).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private String formId;
	private OperationStatus status;
	private CloseCallBack closeCallBack;

	public String getFormId() { return formId; }
	public void setFormId(String formId) { this.formId = formId; }
	public Map<String, Object> getCustomParams() { return customParams; }
	public void setCustomParam(String key, Object value) { customParams.put(key, value); }
	public OpenStyle getOpenStyle() { return openStyle; }
	public OperationStatus getStatus() { return status; }
	public void setStatus(OperationStatus status) { this.status = status; }
	public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
}
