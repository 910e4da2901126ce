// Stand-in for the host platform's API (kd.bos): the application of a form: ISC's app (id TV3/VDJ86RC, number iscb) for isc_* forms,
// otherwise the app named by the form's prefix.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
	private static final String ISC_ID = "TV3/VDJ86RC";

	public static String getAppIdByFormNum(String formNumber) {
		return formNumber.startsWith("isc") ? ISC_ID : formNumber.substring(0, Math.max(0, formNumber.indexOf('_')));
	}

	public static String getAppNumByAppId(String appId) {
		return ISC_ID.equals(appId) ? "iscb" : appId;
	}
}
