/*
 * Contract for turning one metadata record into a map of documentation fields; extending Const
 * gives implementations its constants.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 类型处理器
 */
public interface TypeHandler extends Const {

	Map<String, Object> handle(DynamicObject meta);
}
