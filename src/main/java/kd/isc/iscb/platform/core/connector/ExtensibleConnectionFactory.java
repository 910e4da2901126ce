/*
 * Connection factory that also accepts scripts bound by space, number, version and name.
 */
package kd.isc.iscb.platform.core.connector;

public interface ExtensibleConnectionFactory extends ConnectionFactory {

	void bindScript(String space, String number, String version, String name, String script);
}
