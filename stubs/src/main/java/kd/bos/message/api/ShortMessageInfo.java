// Stand-in for the host platform's API (kd.bos): a short message (text and phone numbers).
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
	private String message;
	private List<String> phone;

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public List<String> getPhone() { return phone; }
	public void setPhone(List<String> phone) { this.phone = phone; }

	public String toString() { return "{phone=" + phone + ", message=" + message + "}"; }
}
