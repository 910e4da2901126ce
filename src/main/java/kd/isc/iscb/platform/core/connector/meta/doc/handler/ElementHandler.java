/*
 * Covers metadata with no specific handler: the builder list is empty, so the output holds only
 * the basic fields.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

/**
 * 类型未知时使用，不含分录信息
 */
public class ElementHandler extends AbstractTypeHandler {

	@Override
	protected List<EntryInfoBuilder> getEntryBuilders() {
		return new ArrayList<EntryInfoBuilder>();
	}
}
