/*
 * Records one resource flagged by a risk item: the risk item itself, the resource's id, number and
 * name, and the entity kind it belongs to. RiskHandler.getCheckResult builds one instance per
 * database row through the no-argument constructor and the setters.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检查结果实体类
 */
public class CheckResult {

    /**
     * 风险项
     */
    private RiskItem riskItem;
    /**
     * 具体检查的实体ID
     */
    private long resourceId;
    /**
     * 具体检查的实体名
     */
    private EntityEnum entityName;
    private String resourceNumber;
    private String resourceName;

    public CheckResult(RiskItem riskItem, long resourceId, EntityEnum entityName, String resourceNumber, String resourceName) {
        super();
        this.riskItem = riskItem;
        this.resourceId = resourceId;
        this.entityName = entityName;
        this.resourceNumber = resourceNumber;
        this.resourceName = resourceName;
    }

    /**
     * Leaves resourceId at 0 and every other field null until the setters run.
     */
    public CheckResult() {

    }

    public RiskItem getRiskItem() {
        return riskItem;
    }

    public void setRiskItem(RiskItem riskItem) {
        this.riskItem = riskItem;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public EntityEnum getEntityName() {
        return entityName;
    }

    /**
     * Takes the enum constant's name rather than the enum. For example, "isc_apic_log" becomes
     * EntityEnum.isc_apic_log. A string that matches no constant throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public void setEntityName(String entityName) {
        this.entityName = EntityEnum.valueOf(entityName);
    }

    public String getResourceNumber() {
        return resourceNumber;
    }

    public void setResourceNumber(String resourceNumber) {
        this.resourceNumber = resourceNumber;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}
