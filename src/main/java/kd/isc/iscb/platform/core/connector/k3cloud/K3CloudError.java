/*
 * Groups this connector's error messages under ResourceBundle, with one read-failure message
 * taking its reason as #{0}.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.isc.iscb.util.err.ResourceBundle;

public interface K3CloudError extends ResourceBundle{
	X K3CLOUD_READER_FAILURE = new X("读取星空单据失败，原因是：#{0}", K3CloudError.class);
}
