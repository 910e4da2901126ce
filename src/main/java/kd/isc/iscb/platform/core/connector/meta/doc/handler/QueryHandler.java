/*
 * Query metadata gets property, input-parameter, output-parameter and script-function sections
 * after the basic fields. Builders run in this order, so on a key clash the later builder's value
 * wins.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

public class QueryHandler extends AbstractTypeHandler {
	
	@Override
	protected List<EntryInfoBuilder> getEntryBuilders() {
		List<EntryInfoBuilder> list = new ArrayList<>();
		list.add(EntryInfoUtil.getInfoBuilder("property")); // 属性
		list.add(EntryInfoUtil.getInfoBuilder("params")); // 入参
		list.add(EntryInfoUtil.getInfoBuilder("results")); // 出参
		list.add(EntryInfoUtil.getInfoBuilder("function")); // 脚本函数
		return list;
	}
}
