// Stand-in for the host platform's API (kd.bos): push and save; this host defines no conversion rules, so every source bill is reported as failed.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertServiceHelper {
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		ConvertOperationResult r = new ConvertOperationResult();
		String why = "no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber() + " in this host";
		r.setMessage(why);
		for (ListSelectedRow row : args.getSelectedRows()) {
			r.addReport(new SourceBillReport(row.getPrimaryKeyValue(), String.valueOf(row.getPrimaryKeyValue()), why));
		}
		return r;
	}
}
