/*
 * Guards a loop block before it starts by checking the list variable whose name is given at
 * construction.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import kd.isc.iscb.util.dt.TypedArray;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class LoopBlockOnReadyListener implements Listener {
	private String spiltVar;
	
	public LoopBlockOnReadyListener(String spiltVar) {
		this.spiltVar = spiltVar;
	}
	
	@Override
	public void execute(Execution e) {
		TypedArray o = (TypedArray) e.get(this.spiltVar);
		if (o == null) {
			throw new IscBizException("循环变量" + spiltVar +"值是null，未初始化成列表。");
		}
		// Lists of up to 100 entries pass, while 101 or more throw, so callers must split larger
		// lists into several loop calls.
		if (o.size() > 100) {
			throw new IscBizException("循环变量长度最大允许100，将变量拆成多组长度小于100的列表调用循环块");
		}
		
	}

}
