/*
 * Builds, from a parsed Axis2 service, an ordered map from each operation's local name to a
 * WsdlOperation. Each WsdlOperation carries the service's target namespace and the schema elements
 * of its input and output messages, wrapped as WsdlParameter trees.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.ws.commons.schema.XmlSchemaElement;

public class WsdlDefinition {

    private static final String OUT = "out";
    private static final String IN = "in";
    private Map<String, WsdlOperation> operationInfoMap = new LinkedHashMap<>();

    /**
     * Returns a read-only view, so callers cannot change the map through it.
     */
    public Map<String, WsdlOperation> getOperationInfoMap() {
        return Collections.unmodifiableMap(operationInfoMap);
    }

    public WsdlDefinition(AxisService axisService) {
        String targetNamespace = axisService.getTargetNamespace();
        Iterator<AxisOperation> opsIter = axisService.getOperations();
        while (opsIter.hasNext()) {
            AxisOperation axisOperation = opsIter.next();
            WsdlParameter inputParam = null;
            WsdlParameter outParam = null;
            Iterator<AxisMessage> msgIter = axisOperation.getMessages();
            while (msgIter.hasNext()) {
                AxisMessage axisMessage = msgIter.next();
                XmlSchemaElement xmlSchemaElement = axisMessage.getSchemaElement();
                // Only messages whose direction is exactly in or out are used; if several share a
                // direction the last one wins, and a missing one leaves that parameter null.
                if (IN.equals(axisMessage.getDirection())) {
                    inputParam = new WsdlParameter(xmlSchemaElement);
                } else if (OUT.equals(axisMessage.getDirection())) {
                    outParam = new WsdlParameter(xmlSchemaElement);
                }
            }
            WsdlOperation wsdlOperation = new WsdlOperation(axisOperation.getName().getLocalPart(), targetNamespace, inputParam, outParam);
            // An operation with the same local name as an earlier one replaces it but keeps its
            // position.
            operationInfoMap.put(wsdlOperation.getName(), wsdlOperation);
        }
    }


}
