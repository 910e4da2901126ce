// Stand-in for the host platform's API (kd.bos): a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	/** The column (or table) the property is stored in. */
	String getAlias();

	LocaleString getDisplayName();

	int getOrdinal();

	Class<?> getPropertyType();

	IDataEntityType getParent();
}
