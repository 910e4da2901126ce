/*
 * Turns a loop-block node into a multi-instance child flow. parse requires a loop variable and
 * derives the input and output variable lists from comma-separated strings. It declares the
 * children as multi-instance over the loop variable, with an ON_READY listener bound to that
 * variable. It then parses the nested subNode diagram's nodes and transitions into this node's
 * scope.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.l.LoopBlockOnReadyListener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;

public class LoopBlockParser implements NodeParser,Const {
    private static final String LOOP_VAR = "loop_var";
    private static final String OUTPUT = "output";
    private static final String INPUT = "input";

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String splitVar = D.s(item.get(LOOP_VAR));
        //验证数据
        if(StringUtil.isEmpty(splitVar)){
            throw new IscBizException("循环块内需要配置循环变量。");
        }
        //循环块内多实例的返回变量和输入变量
        String[] returnVars = buildReturnVars(item , splitVar);
        String[] params = buildParamsVars(item);
        //创建子流程
        node.childrenMultiInstance(splitVar,params,returnVars);
        node.listener(Event.ON_READY,new LoopBlockOnReadyListener(splitVar));
        //parse sub-diagram.
        Map<String, Object> diagram = (Map<String, Object>) item.get("subNode");
        // The multi-instance setup and the listener are already registered at this point, so a
        // missing subNode fails after them.
        if (diagram == null) {
            throw new IscBizException("节点块内需要配置流程图信息");
        }
        ServiceFlowParser.parseNodes(node, diagram);
        ServiceFlowParser.parseTrans(node.getFlowBuilder(), diagram);
    }

    /**
     * Splits the input string on commas and drops empty pieces and duplicates; for example,
     * "a,,b,a" gives a and b, in HashSet order rather than input order. Pieces are not trimmed, so
     * " b" stays distinct from "b".
     */
    private String[] buildParamsVars(Map<String, Object> item) {
        String s = D.s(item.get(INPUT));
        if(s == null){
            return new String[0];
        }
        String[] split = s.split(",");
        Set<String> set = new HashSet<>();
        for (String sp : split) {
            if (!StringUtil.isEmpty(sp)) {
                set.add(sp);
            }
        }
        return set.toArray(new String[0]);
    }

    /**
     * Splits the output string the same way and then adds the loop variable; for example, output
     * "x" with loop variable items gives x and items. When the output string is absent, the early
     * return yields an empty array without the loop variable.
     */
    private String[] buildReturnVars(Map<String, Object> item , String splitVar) {
        String s = D.s(item.get(OUTPUT));
        if(s == null){
            return new String[0];
        }
        String[] split = s.split(",");
        Set<String> set = new HashSet<>();
        for (String sp : split) {
            if (!StringUtil.isEmpty(sp)) {
                set.add(sp);
            }
        }
        set.add(splitVar);
        return set.toArray(new String[0]);
    }

}
