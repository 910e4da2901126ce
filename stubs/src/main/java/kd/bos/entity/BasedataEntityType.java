// Stand-in for the host platform's API (kd.bos): the type of an entity that other entities refer to (every entity here).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name) {
		super(name);
	}
}
