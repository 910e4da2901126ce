/*
 * Rejects the message-waiting node kind: parse throws an IscBizException for any input, so no flow
 * containing this node can be built.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class MessageWaitingParser implements NodeParser {
    @Override
    public void parse(NodeBuilder node , Map<String, Object> item){
        throw new IscBizException("TODO");
    }
}
