// Stand-in for the host platform's API (kd.bos): the type of an entry (child table with fentryid, fid, fseq).
package kd.bos.entity;

public class EntryType extends EntityType {
	public EntryType(String name) {
		super(name);
	}
}
