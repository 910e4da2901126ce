// Stand-in for the host platform's API (kd.bos): kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form
}
