/*
 * Groups the risk items that share one check number, group and entity, and runs them together.
 * check() asks each RiskItem, in list order, to check itself; each item dispatches through
 * RiskHandlers by its own number, and all results are appended into one new list.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查项
 */
public class CheckItem {

    /**
     * 检查项所属分组名
     */
    private final GroupEnum groupName;
    /**
     * 检查项所属实体名
     */
    private final EntityEnum entityName;
    /**
     * 检查项编码
     */
    private final String number;
    /**
     * 检查项描述
     */
    private final String desc;
    /**
     * 风险项定义
     */
    private final List<RiskItem> list;

    /**
     * The list is stored as given, not copied, so later changes made by the caller show up in
     * getRiskItemList and check().
     */
    public CheckItem(GroupEnum groupName, EntityEnum entityName, String number, String desc, List<RiskItem> list) {
        this.groupName = groupName;
        this.entityName = entityName;
        this.number = number;
        this.desc = desc;
        this.list = list;
    }

    public GroupEnum getGroupName() {
        return groupName;
    }

    public EntityEnum getEntityName() {
        return entityName;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }

    public List<RiskItem> getRiskItemList() {
        return list;
    }

    /**
     * 方法：检查
     * 循环调用RiskItem的check方法，
     * 进行汇总
     */
    public List<CheckResult> check() {
        // An empty risk item list yields an empty result, and each item's results stay together in
        // item order.
        List<CheckResult> riskResults = new ArrayList<>();
        for(RiskItem riskItem : list) {
            riskResults.addAll(riskItem.check());
        }
        return riskResults;
    }
}
