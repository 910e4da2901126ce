// Stand-in for the host platform's API (kd.bos): a control of a form design, by key.
package kd.bos.metadata.form;

public class ControlAp<T> {
	private final String key;

	public ControlAp(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
