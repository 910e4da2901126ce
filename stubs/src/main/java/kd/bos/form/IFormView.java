// Stand-in for the host platform's API (kd.bos): an open form as the plug-ins see it.
package kd.bos.form;

public interface IFormView {
	FormShowParameter getFormShowParameter();

	void openUrl(String url);

	void showForm(FormShowParameter parameter);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, int millis);

	void showTipNotification(String message, int millis);
}
