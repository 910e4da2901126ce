/*
 * Contract for evaluating one #{...} expression against a source row; each evaluation receives the
 * raw expression text.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * #{...} 表达式的实现，param 和 assembler 可能为空。
 */
public interface Expression {

	Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler);

}
