/*
 * Turns parsed message items into started work for one subscription. Each kind has a router giving
 * target ids for an item: service flows, data copy triggers, entity event subscribers or APIs.
 * Items are grouped by target id, one task is started per group (or per item for non-array flows),
 * and the list of started executions or instance ids is returned. MessageReceiver reads an empty
 * list as "nothing matched" and moves on to the next kind.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 生成任务：首先判断路由规则，然后创建不同类型的任务。任务类别：bizTask、dcTask、sfTask、apiTask
 */
public class TaskUtil {
    /**
     * 创建bizTasks,并开始任务
     *
     * @param subscriber 订阅主题id
     * @param dataList 消息内容
     */
    public static List<DynamicObject> startBizTasks(long subscriber, List<Map<String, Object>> dataList) {
        // Routes each item with EntityEventRouter.findSubscriber, then creates and starts one
        // business task per resulting subscriber id with that id's items.
        Map<Long, List<Object>> group = groupBySubscriber(subscriber, dataList);
        return startBizTasks(group);
    }

    private static List<DynamicObject> startBizTasks(Map<Long, List<Object>> group) {
        List<DynamicObject> executions = new ArrayList(group.size());

        for (Map.Entry<Long, List<Object>> e : group.entrySet()) {
            Long subscriber = e.getKey();
            // The task is created first and then started. The list returned holds the created
            // executions, in the order the map yields its groups.
            DynamicObject execution = BizTask.create(subscriber, e.getValue());
            BizTask.start(execution);
            executions.add(execution);
        }

        return executions;
    }

    /**
     * 初步为数据分组
     *
     * @param subscriber 订阅主题信息id
     * @param list 消息内容
     */
    private static Map<Long, List<Object>> groupBySubscriber(long subscriber, List<Map<String, Object>> list) {
        Map<Long, List<Object>> group = new HashMap();

        for (Map<String, Object> item : list) {
            List<Long> subscribers = EntityEventRouter.findSubscriber(subscriber, item);
            groupItemByTrigger(list, group, item, subscribers);
        }

        return group;
    }

    /**
     * 按触发规则分组并启动数据复制任务
     *
     * @param subscriber 订阅主题信息id
     * @param dataList 消息内容
     */
    public static List<DynamicObject> startDcTasks(long subscriber, List<Map<String, Object>> dataList) {
        Map<Long, List<Object>> triggerDataList = groupByTrigger(subscriber, dataList);
        return startDcTasks(triggerDataList);
    }

    private static Map<Long, List<Object>> groupByTrigger(long subscriber, List<Map<String, Object>> list) {
        Map<Long, List<Object>> group = new HashMap();

        for (Map<String, Object> item : list) {
            // An item may match several triggers, and each trigger collects its own list of items.
            List<Long> triggers = TriggerRouter.findTrigger(subscriber, item);
            groupItemByTrigger(list, group, item, triggers);
        }

        return group;
    }

    /**
     * Adds the item to the list of every id in triggers. For items a→[1,2] and b→[2], the result
     * is {1:[a], 2:[a,b]}. An item with no ids is dropped, so an empty result means no task is
     * started. Lists are sized to the whole input, the largest a group can reach. All four routers
     * use this helper.
     */
    private static void groupItemByTrigger(List<Map<String, Object>> list, Map<Long, List<Object>> group, Map<String, Object> item, List<Long> triggers) {
        for (Long trigger : triggers) {
            List<Object> items = group.get(trigger);
            if (items == null) {
                items = new ArrayList(list.size());
                group.put(trigger, items);
            }

            items.add(item);
        }

    }

    /**
     * 按触发规则启动数据复制任务
     *
     * @param group 触发任务整合分组
     */
    private static List<DynamicObject> startDcTasks(Map<Long, List<Object>> group) {
        List<DynamicObject> executions = new ArrayList(group.size());

        for (Map.Entry<Long, List<Object>> e : group.entrySet()) {
            Long trigger = e.getKey();
            // One data copy task is created and started for each trigger, carrying all items
            // routed to it.
            DynamicObject execution = DataCopyTask.create(trigger, e.getValue());
            DataCopyTask.start(execution);
            executions.add(execution);
        }

        return executions;
    }

    /**
     * 创建并启动流程
     *
     * @param topicId 消息主题
     * @param dataList 消息内容列表
     */
    public static List<Long> startSfTasks(long topicId, List<Map<String, Object>> dataList) {
        Map<Long, List<Object>> group = groupByServiceFlow(topicId, dataList);
        return startSfTasks(group);
    }

    /**
     * 细分数据内容按流程分组
     *
     * @param topicId 消息主题
     * @param list 消息内容列表
     */
    private static Map<Long, List<Object>> groupByServiceFlow(long topicId, List<Map<String, Object>> list) {
        Map<Long, List<Object>> group = new HashMap();

        for (Map<String, Object> item : list) {
            // ServiceFlowRouter returns the same flow ids for every item of one subscription, so
            // each flow receives all items.
            List<Long> subscribers = ServiceFlowRouter.findServiceFlow(topicId, item);
            groupItemByTrigger(list, group, item, subscribers);
        }

        return group;
    }

    /**
     * 创建流程处理的任务进行启动
     *
     * @param group 分组数据
     */
    private static List<Long> startSfTasks(Map<Long, List<Object>> group) {
        List<Long> flowInsIds = new ArrayList();
        for (Map.Entry<Long, List<Object>> e : group.entrySet()) {
            // The group key is a service flow id. It is resolved to its released version, whose
            // message starter decides how the data is passed.
            long releasedFlowId = ServiceFlowParser.findReleasedFlowId(e.getKey());
            Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
            MessageStarterParser.MessageStarter messageStarter=(MessageStarterParser.MessageStarter)ServiceFlowParser.getStarter(flow);
            String varName = messageStarter.getAssignValName();
            // An array starter receives the whole group in one instance. Otherwise one instance is
            // started per item: three items give one instance or three.
            if (messageStarter.isArray()) {
                flowInsIds.add(startServiceFlow(releasedFlowId, varName, e.getValue()));
            } else {
                for (Object data : e.getValue()) {
                    flowInsIds.add(startServiceFlow(releasedFlowId, varName, data));
                }
            }
        }
        return flowInsIds;
    }

    /**
     * 启动流程
     *
     * @param releasedFlowId 已发布流程id
     * @param varName 固定参数名
     * @param data 消息内容
     */
    private static long startServiceFlow(long releasedFlowId, String varName, Object data) {
        Map<String, Object> flowParam = new HashMap();
        // The data goes in under the variable name the starter assigns. No positional arguments
        // are passed.
        flowParam.put(varName, data);
        return ServiceFlowEngine.createAndStart(releasedFlowId, new Object[0], flowParam);
    }

    /**
     * 调用接口
     */
    public static List<Object> invokeApi(long subscriber, Object data) {
        // Gets the API infos for the subscriber and invokes each one with the same payload,
        // returning one result per API. An empty result means no API matched.
        List<ApiInfo> apiInfos = ApiRounter.findApiInfos(subscriber);
        List<Object> results = new ArrayList<Object>(apiInfos.size());
        for(ApiInfo apiInfo:apiInfos){
            Object result= apiInfo.invoke(data);
            results.add(result);
        }
        return results;
    }
}
