/*
 * Holds the rule configuration row and the source and target connections shared by every
 * conversion rule, and defines rule identity by the configuration's primary key value. Subclasses
 * supply cast and the cache flags, while getRuleConfig is final so every subclass returns the
 * stored row.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 抽象的值转换规则对象，描述 标准值、数据表、实体的某一记录的字段 与 其他系统的 自定义内容 的映射关系。
 *
 */
public abstract class AbstractValueConversionRule implements ValueConversionRule {
	
	/** 值转换规则配置数据 */
	private DynamicObject cfg;
	/** 当前值转换规则作用的源系统连接 */
	private ConnectionWrapper src;
	/** 当前值转换规则作用的目标系统连接 */
	private ConnectionWrapper tar;
	
	/**
	 * 是否启用缓存，所有的类型的值转换规则共用一个字段
	 */
	protected static final String IS_CACHED="iscached";

	/**
	 * 抽象的值映射规则的构造函数
	 * 
	 * @param cfg  数据表“值转换规则”的一行数据
	 * @param src  当前值转换规则作用的源系统连接
	 * @param tar  当前值转换规则作用的目标系统连接
	 */
	protected AbstractValueConversionRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		// A null configuration is rejected here because hashCode and equals dereference it, while
		// null connections are stored as given.
		if (cfg == null) {
			throw new NullPointerException("cfg");
		}
		this.cfg = cfg;
		this.src = src;
		this.tar = tar;
	}

	@Override
	public final DynamicObject getRuleConfig() {
		return cfg;
	}
	
	@Override
	public ConnectionWrapper getSourceConnection() {
		return src;
	}
	
	@Override
	public ConnectionWrapper getTargetConnection() {
		return tar;
	}

	/**
	 * 计算规则哈希值
	 * 
	 * @return 哈希值
	 */
	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the same primary key value of cfg.
		return cfg.getPkValue().hashCode();
	}

	/**
	 * 判断规则相同
	 * 
	 * @param obj 规则对象
	 * @return 相同则返回true
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an AutoMappingRule and a CompositeRule built from rows with
		// the same primary key are still unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractValueConversionRule other = (AbstractValueConversionRule) obj;
		return cfg.getPkValue().equals(other.cfg.getPkValue());
	}

}
