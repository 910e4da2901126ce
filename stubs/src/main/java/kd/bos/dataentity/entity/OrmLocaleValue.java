// Stand-in for the host platform's API (kd.bos): the value of a multilingual field of a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	private static final long serialVersionUID = 1L;
}
