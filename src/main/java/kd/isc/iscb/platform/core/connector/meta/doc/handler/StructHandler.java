/*
 * Struct metadata gets only the property entry section added to the basic fields; a new
 * single-builder list is created on every call.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

public class StructHandler extends AbstractTypeHandler {
	@Override
	protected List<EntryInfoBuilder> getEntryBuilders() {
		List<EntryInfoBuilder> list = new ArrayList<>();
		list.add(EntryInfoUtil.getInfoBuilder("property")); // 属性
		return list;
	}
}
