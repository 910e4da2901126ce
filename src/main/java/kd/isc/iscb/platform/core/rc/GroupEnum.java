package kd.isc.iscb.platform.core.rc;

/**
 * 风险检查项分组(分类)
 */
public enum GroupEnum {
    // 连接
    connection,
    // 数据复制
    datacopy,
    // 服务开放
    apic,
    // MQ
    message,
    // 服务编排
    serviceflow,
    // 其它
    other;
}
