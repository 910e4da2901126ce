/*
 * Applies configured value conversions. For each entry, it reads the source expression, passes a
 * non-null value through the entry's conversion rule, and writes the result through the target
 * expression. Entries run in list order on the same execution, so a later entry can read a target
 * written by an earlier one.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 服务流程 - 值转换
 */
public class ValueConversionApplication implements Application, Const {

    /**
     * Each entry holds an ExprGetter under src_var, an ExprSetter under tar_var and a
     * ValueConversionRuleResource under value_conver_rule.
     */
    private List<Map<String, Object>> paramEntries;

    public ValueConversionApplication(List<Map<String, Object>> paramEntries){
        this.paramEntries = paramEntries;
    }


    @Override
    public void compile(VariableScope scope) {

    }

    /**
     * 执行实例入口
     */
    @Override
    public void invoke(Execution e) {

        Object srcVar, tarVar;
        ExprGetter exprGetter;
        ExprSetter exprSetter;
        Object srcValue, tarValue;
        for(Map<String, Object> entity : paramEntries){

            srcVar = entity.get("src_var");
            tarVar = entity.get("tar_var");
            // Entries missing either the source or the target are skipped, and their target is
            // left untouched.
            if (null == srcVar || null == tarVar) {
                continue;
            }
            exprGetter = (ExprGetter) srcVar;
            exprSetter = (ExprSetter) tarVar;

            srcValue = exprGetter.get(e);
            // A null source bypasses the rule and writes null to the target.
            if (null == srcValue) {
                exprSetter.set(e, srcValue);
                continue;
            }

            tarValue = getResult(entity, srcValue);
            exprSetter.set(e, tarValue);

        }

    }

    /**
     * The rule resource evaluates to a native function. That function is called with the source
     * value as its only argument, and its return value becomes the converted result.
     */
    private Object getResult(Map<String, Object> entity, Object srcValue){

        ValueConversionRuleResource resource = (ValueConversionRuleResource) entity.get("value_conver_rule");

        NativeFunction eval = (NativeFunction) resource.eval(null);

        return eval.call(null, new Object[]{srcValue});
    }
}
