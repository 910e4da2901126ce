// Stand-in for the host platform's API (kd.bos): a multi-reference: rows (pkid, fbasedataid) in its own table (fpkid, fid, fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicCollectionProperty {
	private final String baseEntityId;

	/** {@code table} holds the rows; {@code itemType} has pkid, fbasedataid and fbasedataid_id. */
	public MulBasedataProp(String name, String table, String baseEntityId, DynamicObjectType itemType) {
		super(name, table, itemType);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public BasedataEntityType getComplexType() {
		return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
	}
}
