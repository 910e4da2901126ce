// Stand-in for the host platform's API (kd.bos): the type of an entity as read from metadata/<entity>.json, with its entries and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
	private final Map<String, OperationInfo> operations = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
		allEntities.put(name, this);
	}

	/** This type (under its own name) and its entries by name. */
	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}

	public Map<String, OperationInfo> getOperations() {
		return operations;
	}
}
