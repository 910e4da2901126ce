/*
 * Builds a DataLoaderApplication that loads the target flow variable through a meta schema. parse
 * validates the schema resource, resolves the proxy user from either a fixed value or a variable
 * expression, and checks that the target variable exists. It also prepares optional setters for
 * the returned ids and results, and collects the action list with per-action parameter getters.
 * The application is attached only when both actions and candidateKeys are lists.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataLoaderApplication;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataLoaderParser implements NodeParser, Const {

  private static final String CANDIDATE_KEYS = "candidateKeys";
  private static final String ENTRIES_ACTIONS = "actions";
  /**
   * Item key holding the target batch size, read with D.i in parse.
   */
  public static final String BATCH_SIZE = "batch_size";

  @Override
  public void parse(NodeBuilder node, Map<String, Object> item) {

    FlowBuilder flowBuilder = node.getFlowBuilder();
    String title = node.getTitle();
    if (item.get("data_schema") == null) {
      throw new KDBizException("节点［" + title + "］中的集成对象为必填项。");
    }
    String schemaId = D.s(item.get("data_schema"));
    Resource dataSchema = ServiceFlowParser.getResource(flowBuilder, schemaId, node.getTitle());
    if (!(dataSchema instanceof MetaSchemaResource)) {
      throw new IscBizException("节点［" + title + "］中集成对象字段资源类型不正确，应为集成对象!");
    }

    DynamicObject schema = dataSchema.getDynamicObject();

    String proxyUserVar = D.s(item.get("proxy_user_var"));
    String proxyUserCom = D.s(item.get("proxy_user"));
    int batchSize = D.i(item.get(BATCH_SIZE));
    // 如果设置了代理用户变量且未直接填写代理用户，则按照变量来取值
    Object proxyUser = null;
    // Only one of the two sources may be set. A variable is parsed into an expression getter,
    // while fixed text is passed on unchanged.
    if (proxyUserVar != null) {
      if (proxyUserCom != null) {
        throw new IscBizException("节点［" + title + "］中 “代理用户” 及 “代理用户变量” 只允许选填一项。");
      }
      proxyUser = ServiceFlowParser.parseExprGetter(flowBuilder, proxyUserVar);
    } else {
      // 代理用户引用目标单据字段值（#{...}）时不支持目标数据分批
      if (batchSize > 1 && proxyUserCom != null && proxyUserCom.startsWith("#{") && proxyUserCom.endsWith("}")) {
        // For example, batch_size 10 with proxy_user "#{x}" is rejected here, while batch_size 1
        // or a proxy user without the #{...} form is accepted.
        throw new IscBizException("节点［" + title + "］中所设置的“代理用户”引用为目标单据字段值，该场景下不支持目标数据分批。");
      }
      proxyUser = proxyUserCom;
    }


    String tarVar = D.s(item.get("tar_var"));

    // Looked up on the flow builder with the full tar_var text; the output variables below are
    // instead cut at the first dot.
    VariableBuilder variable = flowBuilder.getVariable(tarVar);
    if (variable == null) {
      throw new IscBizException("节点［" + title + "］中流程变量：" + tarVar + "不存在！");
    }
    String outPutId = D.s(item.get("tar_ids_output_var"));
    // Output targets are optional; an absent key yields a null setter with FALSE.
    Pair<ExprSetter, Boolean> tarOutputIds = getVariableSetter(node, outPutId);
    String outPutResults = D.s(item.get("tar_results_output_var"));
    Pair<ExprSetter, Boolean> tarOutputResults = getVariableSetter(node, outPutResults);

    // buildActions fills this map with one parameter getter per action number that has parameter
    // text.
    Map<String, Object> operation_params = new HashMap<String, Object>(1);
    // Actions are checked before candidate keys, so when both are invalid only the actions error
    // is reported.
    if (item.get(ENTRIES_ACTIONS) instanceof List) {
      List<String> actions = buildActions(node, item, operation_params);

      if (item.get(CANDIDATE_KEYS) instanceof List) {
        List<Map<String, Object>> candidateKeys = (List<Map<String, Object>>) item.get(CANDIDATE_KEYS);
        Application app = new DataLoaderApplication(schema, tarVar, actions, operation_params, candidateKeys, proxyUser, tarOutputIds, batchSize, tarOutputResults);
        node.biz(app);
      } else {
        throw new IscBizException("节点［" + title + "］中候选键列表：" + item.get(CANDIDATE_KEYS) + "不合法");
      }
    } else {
      throw new IscBizException("节点［" + title + "］中操作列表：" + item.get(ENTRIES_ACTIONS) + "不合法");
    }
  }


  /**
   * Entries without tar_action_number are skipped. A repeated action number appears twice in the
   * list but keeps only the later parameter getter.
   */
  private List<String> buildActions(NodeBuilder node, Map<String, Object> item, Map<String, Object> target_operation_params) {

    List<Map<String, Object>> actions = (List<Map<String, Object>>) item.get(ENTRIES_ACTIONS);
    List<String> actionsList = new ArrayList<String>(actions.size());
    for (Map<String, Object> action : actions) {
      String actionNumber = D.s(action.get("tar_action_number"));
      if (actionNumber != null) {
        actionsList.add(actionNumber);
        String operation_str = D.s(action.get("tar_action_params"));
        if (!StringUtil.isEmpty(operation_str)) {
          target_operation_params.put(actionNumber, ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), operation_str));
        }
      }
    }
    // Covers both an empty actions list and one whose entries all lack a number; _SAVE then
    // becomes the only action.
    if (actionsList.isEmpty()) {
      actionsList.add(TableAction._SAVE.name());
    }
    return actionsList;

  }


  private Pair<ExprSetter, Boolean> getVariableSetter(NodeBuilder node, String varText) {
    ExprSetter setter = null;
    Boolean isArray = Boolean.FALSE;
    if (varText != null) {
      // Example: "result.ids" checks the variable "result", while the setter is parsed from the
      // full text.
      int index = varText.indexOf('.');
      String var = index > 0 ? varText.substring(0, index) : varText;
      VariableBuilder builder = node.getVariable(var);
      if (builder == null) {
        throw new IscBizException("节点［" + node.getTitle() + "］中流程变量：" + varText + "不存在!");
      }
      DataType dataType = builder.getDataType();
      // TRUE when the variable's declared data type is a CollectionDataType.
      isArray = dataType instanceof CollectionDataType;
      if (builder.getDataType() instanceof CollectionDataType) {
        isArray = Boolean.TRUE;
      }
      setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
    }
    return new Pair<>(setter, isArray);
  }
}
