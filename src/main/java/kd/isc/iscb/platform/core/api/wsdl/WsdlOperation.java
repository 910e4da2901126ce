/*
 * Plain data holder for one WSDL operation: its local name, the target namespace, and the input
 * and output parameter trees.
 */
package kd.isc.iscb.platform.core.api.wsdl;

public class WsdlOperation {

    private String name;
    private String targetNamespace;
    /**
     * This and outputParam are null when the operation has no message in that direction, as
     * WsdlDefinition builds it.
     */
    private WsdlParameter inputParam;
    private WsdlParameter outputParam;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public WsdlOperation() {
    }

    public WsdlOperation(String name, String targetNamespace, WsdlParameter inputParam,
                         WsdlParameter outputParam) {
        this.name = name;
        this.targetNamespace = targetNamespace;
        this.inputParam = inputParam;
        this.outputParam = outputParam;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public void setInputParam(WsdlParameter inputParam) {
        this.inputParam = inputParam;
    }

    public void setOutputParam(WsdlParameter outputParam) {
        this.outputParam = outputParam;
    }

    public String getName() {
        return name;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public WsdlParameter getInputParam() {
        return inputParam;
    }

    public WsdlParameter getOutputParam() {
        return outputParam;
    }
}
