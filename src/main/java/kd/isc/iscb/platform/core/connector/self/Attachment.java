/*
 * Contract for attaching existing attachment records to a bill, either on an attachment panel or
 * an attachment field; getName returns PANEL or FIELD.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 * 自定义连接器 — 附件核心接口
 * 
 */
public interface Attachment {

	String PANEL = "PANEL";
	String FIELD = "FIELD";

	/**
	 * Shared by implementations to add a 0–99 random suffix to generated upload numbers.
	 */
	SecureRandom random = new SecureRandom();

	/**
	 * 类型
	 */
	String getName();

	/**
	 * 绑定到目标单据的附件面板或者附件字段上
	 * 
	 * @param bill
	 * @param attachIdList
	 */
	void bind(DynamicObject bill, List<Object> attachIdList);

}
