// Stand-in for the host platform's API (kd.bos): the arguments of a push (conversion of source bills into target bills).
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
	String sourceEntityNumber, targetEntityNumber, appId, ruleId;
	List<ListSelectedRow> selectedRows;
	boolean hasRight, buildConvReport;
	long defOrgId;

	public void setSourceEntityNumber(String s) { sourceEntityNumber = s; }
	public void setTargetEntityNumber(String s) { targetEntityNumber = s; }
	public void setAppId(String s) { appId = s; }
	public void setRuleId(String s) { ruleId = s; }
	public void setSelectedRows(List<ListSelectedRow> rows) { selectedRows = rows; }
	public void setHasRight(boolean b) { hasRight = b; }
	public void setBuildConvReport(boolean b) { buildConvReport = b; }
	public void setDefOrgId(long id) { defOrgId = id; }

	public String getSourceEntityNumber() { return sourceEntityNumber; }
	public String getTargetEntityNumber() { return targetEntityNumber; }
	public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
}
