// Stand-in for the host platform's API (kd.bos): the outcome of a push: one report per source bill and the ids of the target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult {
	private final List<SourceBillReport> reports = new ArrayList<>();
	private final Set<Object> targetBillIds = new LinkedHashSet<>();
	private String message;

	public void addReport(SourceBillReport r) { reports.add(r); }
	public void setMessage(String message) { this.message = message; }

	public Iterable<SourceBillReport> getBillReports() { return reports; }
	public Set<Object> getTargetBillIds() { return targetBillIds; }
	public String getMessage() { return message; }

	public boolean isSuccess() {
		return reports.stream().allMatch(SourceBillReport::isSuccess);
	}
}
