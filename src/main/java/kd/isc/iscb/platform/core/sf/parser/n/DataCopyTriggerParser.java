/*
 * Builds a DataCopyTriggerApplication for a node that starts a trigger scheme and attaches it to
 * the node. parse first checks the dc_trigger selection, then resolves the named resource, checks
 * its type, and requires a non-null DynamicObject. Next it resolves optional setters for the
 * execution and state variables. Depending on filter_type, the application receives either a
 * filter list or a map of parameter getters. Validation failures raise IscBizException, except an
 * empty filter list, which raises IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCopyTriggerApplication;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class DataCopyTriggerParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item){
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // This prefix carries the node title and starts every IscBizException message raised in
        // this class.
        String prefixMsg = "标题为["+node.getTitle()+"]的启动方案节点";

        Map<String, Object> dcTrigger = (Map)item.get("dc_trigger");
        // Checks run in this order: selection present, resource of trigger type, then a non-null
        // DynamicObject. Parsing stops at the first failure.
        checkTriggerNotNull(prefixMsg, dcTrigger);
        String triggerVar = D.s(dcTrigger.get("var"));
        Resource resource = ServiceFlowParser.getResource(flowBuilder,triggerVar,node.getTitle());
        checkTriggerVarTypeValid(prefixMsg, triggerVar, resource);
        DynamicObject trigger = resource.getDynamicObject();
        checkTriggerExists(prefixMsg,triggerVar,trigger);

        // Both outputs are optional; when the item has no text under the key, the setter stays
        // null.
        ExprSetter executionVarSetter=getExprSetter(node,item,"execution_var",prefixMsg);
        ExprSetter stateVarSetter=getExprSetter(node,item,"state_var",prefixMsg);

        DataCopyTriggerApplication app;
        // Any filter_type other than "filters", null included, selects the parameter map.
        if("filters".equals(item.get("filter_type"))){
            List<Map<String, Object>> filterList = getFilters(item, flowBuilder,triggerVar, trigger);
            app = new DataCopyTriggerApplication(trigger,filterList,executionVarSetter,stateVarSetter);
        }else {
            Map<String,Object> paramGetterMap = getParams(item, flowBuilder,prefixMsg, trigger);
            app = new DataCopyTriggerApplication(trigger,paramGetterMap,executionVarSetter,stateVarSetter);
        }
        node.biz(app);
    }

    private List<Map<String, Object>> getFilters(Map<String, Object> item, FlowBuilder builder, String var, DynamicObject parser) {
        List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get("filter_entries");
        if (CollectionUtils.isEmpty(filterList)) {
            throw new IllegalArgumentException("启动方案"+var+"过滤条件为空，不允许执行!");
        }

        List<Map<String, Object>> filters = new ArrayList<>(item.size());

        for (Map<String, Object> map : filterList) {
            // Each entry is copied so that replacing filter_value leaves the item's entry intact.
            // A fixed value takes precedence over the filter_value_var expression.
            Map<String, Object> temp = new HashMap<>(map);
            Object value = D.s(map.get("filter_value_fixed"));
            if(value != null){
                temp.put("filter_value",new ExprGetter(value,null));
            }else {
                String expr=D.s(map.get("filter_value_var"));
                temp.put("filter_value",ExprUtil.eval(expr, builder, parser));
            }
            filters.add(temp);
        }

        return filters;
    }

    private Map<String,Object> getParams(Map<String, Object> item, FlowBuilder builder,String prefixMsg, DynamicObject trigger) {
        // Reads param_entries through the variables_value keys, which DataCopyParser fills from
        // the params_var keys before delegating.
        List<Map<String, Object>> paramEntries = (List)item.get("param_entries");
        checkParamEntriesNotEmpty(prefixMsg, paramEntries);
        // Entries that share a params_name overwrite each other, so the last one wins.
        Map<String, Object> paramGetterMap = new HashMap<>(paramEntries.size());
        for (Map<String, Object> m : paramEntries) {
            String paramsName=D.s(m.get("params_name"));
            Object value = D.s(m.get("variables_value_fixed"));
            if(value == null){
                String expr=D.s(m.get("variables_value"));
                paramGetterMap.put(paramsName,ExprUtil.eval(expr,builder,trigger));
            }else {
                paramGetterMap.put(paramsName,new ExprGetter(value,null));
            }
        }
        return paramGetterMap;
    }

    private void checkParamEntriesNotEmpty(String prefixMsg, List<Map<String, Object>> paramEntries) {
        if (paramEntries == null || paramEntries.size() == 0) {
            throw new IscBizException(prefixMsg+"的参数分录为空，不允许执行");
        }
    }

    private void checkTriggerExists(String prefixMsg,String triggerVar,DynamicObject trigger) {
        if(null == trigger){
            throw new IscBizException(prefixMsg+"根据变量["+triggerVar+"]获取到的启动方案为空");
        }
    }

    private void checkTriggerVarTypeValid(String prefixMsg,String triggerVar,Resource resource) {
        if (!(resource instanceof DataCopyTriggerResource )) {
            throw new IscBizException(prefixMsg+"的变量["+ triggerVar +"]的类型不是启动方案类型，而是"+resource.getClass());
        }
    }

    private void checkTriggerNotNull(String prefixMsg,Map<String, Object> dcTrigger) {
        // Rejects both a missing selection and a selection whose var yields null.
        if (dcTrigger == null || D.s(dcTrigger.get("var")) == null) {
            throw new IscBizException(prefixMsg + "必须选择一个启动方案类型资源。");
        }
    }

    /**
     * Returns null when the item has no text under varName. Otherwise the variable must exist
     * before the setter is parsed.
     */
    private ExprSetter getExprSetter(NodeBuilder node,Map<String, Object> item,String varName,String prefixMsg) {
        ExprSetter setter=null;
        String expr=D.s(item.get(varName));
        if(expr != null){
            checkFlowVar(node, expr, prefixMsg);
            setter=ServiceFlowParser.parseExprSetter(node.getFlowBuilder(),expr);
        }

        return setter;
    }

    private void checkFlowVar(NodeBuilder node, String executionVar, String prefixMsg) {
        // Here the whole expression text is used as the variable name, without cutting it at a
        // dot.
        VariableBuilder builder = node.getVariable(executionVar);
        if(builder == null ){
            throw new IscBizException(prefixMsg+"的流程变量"+executionVar+"不存在!");
        }
    }
}
