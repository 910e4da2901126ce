/*
 * Contract for turning a parsed HttpItem into generated source text.
 */
package kd.isc.iscb.platform.core.api.quick;

public interface CodeGenerator {

    String generate(HttpItem httpItem);
}
