// Stand-in for the host platform's API (kd.bos): a data entity type (entity, entry, or query result).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	/** The table. */
	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();

	IDataEntityProperty getPrimaryKey();

	String getDBRouteKey();
}
