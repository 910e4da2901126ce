// Stand-in for the host platform's API (kd.bos): a text with one value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue();

	String getLocaleValue_zh_CN();
}
