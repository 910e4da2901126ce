// Stand-in for the host platform's API (kd.bos): the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
	MainEntityType getDataEntityType();

	void setValue(String key, Object value);
}
