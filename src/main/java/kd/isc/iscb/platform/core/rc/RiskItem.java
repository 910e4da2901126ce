/*
 * One concrete risk under a CheckItem, identified by a number that doubles as its RiskHandlers
 * key. Both check and getShowParams resolve the handler from that number.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.List;
import java.util.Map;

/**
 * 风险项。
 * 检查+风险信息 得出具体风险项
 */
public class RiskItem {

    public String number;
    /**
     * 所属检查项
     */
    public CheckItem checkItem;

    public RiskItem(String number, CheckItem checkItem) {
        this.number = number;
        this.checkItem = checkItem;
    }

    public String getNumber() {
        return this.number;
    }

    public CheckItem getCheckItem() {
        return this.checkItem;
    }

    public void setCheckItem(CheckItem checkItem) {
        this.checkItem = checkItem;
    }

    /**
     * 根据number获取RiskHandler,
     * 1. 调用RiskHandler的check方法，
     * 2. 返回List<CheckResult>
     */
    public List<CheckResult> check() {
        // The handler is looked up on every call. A number with no registered handler makes
        // getHandler return null, and this line then throws NullPointerException.
        return RiskHandlers.getHandler(this.number).check(this);
    }

    public String getEntity(){
        // Needs checkItem to be set. Returns the enum constant name, for example "isc_apic_log",
        // which CheckResult.setEntityName converts back to the enum.
        return getCheckItem().getEntityName().name();
    }

    public Map<String, Object> getShowParams(String id) {
        // 获取风险项关联的处理器
        return RiskHandlers.getHandler(number).getViewDetailParams(id);
    }

    public String getCheckNumber() {
        return this.checkItem.getNumber();
    }
}
