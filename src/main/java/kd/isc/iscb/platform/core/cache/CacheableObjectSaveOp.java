/*
 * Operation plug-in that empties the whole CacheableObjectManager cache once the operation's
 * transaction ends, so later lookups reload saved data.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class CacheableObjectSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        CacheableObjectManager.clearCache();
    }
}
