// Stand-in for the host platform's API (kd.bos): whether a data entity was read from the database, and which properties a load with a
// field list read (a save writes only those and the fields set since).
package kd.bos.dataentity.entity;

import java.util.Set;

public class DataEntityState {
	private boolean fromDatabase;
	private Set<String> loadedProperties;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** The properties read by a load with a field list; null when the entity holds all of them. */
	public Set<String> getLoadedProperties() {
		return loadedProperties;
	}

	public void setLoadedProperties(Set<String> loadedProperties) {
		this.loadedProperties = loadedProperties;
	}
}
