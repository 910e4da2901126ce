/*
 * Converts an XML Schema element into a tree of parameter descriptions: name, type name,
 * description, array and optional flags, and, for complex types, a list of children. The
 * constructor recurses through complex content and flattens nested sequences into one child list.
 * The description comes from the first schema documentation found, or falls back to the name.
 * getIscFieldType then maps the node to an IscFieldType, reporting every complex node as STRUCT.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAnnotationItem;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.NodeList;

public class WsdlParameter {
    private String name;
    private String desc;
    private String originType;
    private boolean isArray;
    //optional为true
    private boolean isNullable;
    private boolean isComplex;
    /**
     * Null for simple types, and also for complex types whose content is neither a particle nor a
     * complex extension.
     */
    private List<WsdlParameter> childParams;

    public WsdlParameter() {
    }

    public WsdlParameter(XmlSchemaElement schemaElement) {
        // Assigned before the description lookup below, which returns this name when no
        // documentation exists.
        this.name = schemaElement.getName();
        XmlSchemaType schemaType = schemaElement.getSchemaType();
        this.originType = schemaType.getName();
        // Optional when nillable or when minOccurs is 0; e.g. minOccurs 1 with nillable false
        // gives false.
        this.isNullable = schemaElement.isNillable() || schemaElement.getMinOccurs() <= 0;
        // Array only when maxOccurs exceeds 1, e.g. 5 gives true and 1 gives false.
        this.isArray = schemaElement.getMaxOccurs() > 1;
        if (schemaType instanceof XmlSchemaComplexType) {
            isComplex = true;
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
            // Complex types take their documentation from the type, simple ones from the element
            // itself.
            this.desc = getDescFromAnnotation(complexType.getAnnotation());
            this.childParams = initChildParams(complexType);
        } else {
            this.desc = getDescFromAnnotation(schemaElement.getAnnotation());
        }
    }

    /**
     * A type with a direct particle, such as an inline sequence, is read from it; otherwise the
     * complexContent model is tried.
     */
    private List<WsdlParameter> initChildParams(XmlSchemaComplexType complexType) {
        XmlSchemaParticle particle = complexType.getParticle();
        if (particle == null) {
            XmlSchemaContentModel contentModel = complexType.getContentModel();
            return getParametersFromModel(contentModel);
        }
        return getParametersFromParticle(particle);
    }

    private List<WsdlParameter> getParametersFromModel(XmlSchemaContentModel contentModel) {
        if (contentModel != null) {
            XmlSchemaContent content = contentModel.getContent();
            // Only an extension is handled, and only the elements declared in the extension itself
            // are read, not those of its base type; a restriction or other content yields null.
            if (content instanceof XmlSchemaComplexContentExtension) {
                XmlSchemaComplexContentExtension extContent = (XmlSchemaComplexContentExtension) content;
                // An extension that adds no elements gives an empty list rather than null.
                if (extContent.getParticle() == null) {
                    return new ArrayList<>(0);
                }
                return getParametersFromParticle(extContent.getParticle());
            }
            return null;
        }
        return null;
    }

    private List<WsdlParameter> getParametersFromParticle(XmlSchemaParticle particle) {
        if (particle instanceof XmlSchemaElement) {
            XmlSchemaElement xmlschema = (XmlSchemaElement) particle;
            List<WsdlParameter> childParams = new ArrayList<>(1);
            childParams.add(new WsdlParameter(xmlschema));
            return childParams;
        }
        if (particle instanceof XmlSchemaSequence) {
            List<WsdlParameter> childParams = initChildParamsBySeqPart((XmlSchemaSequence) particle);
            return childParams;
        }
        // Any other particle, such as a choice or all group, is rejected.
        throw new IllegalArgumentException("暂不支持的schema类型：" + particle.getClass());
    }

    /**
     * Flattens nested sequences into one list in document order, e.g. a, then a sequence of b and
     * c, gives a, b, c; members that are neither elements nor sequences are skipped.
     */
    private List<WsdlParameter> initChildParamsBySeqPart(XmlSchemaSequence particle) {
        XmlSchemaSequence schemaSequence = particle;
        List<XmlSchemaSequenceMember> items = schemaSequence.getItems();
        List<WsdlParameter> childParams = new ArrayList<>(items.size());
        for (XmlSchemaSequenceMember item : items) {
            if (item instanceof XmlSchemaElement) {
                //类型为空的元素忽略
                XmlSchemaElement xmlschema = (XmlSchemaElement) item;
                // Skipping here also keeps the constructor from reading the name of a missing
                // type.
                if (xmlschema.getSchemaType() != null) {
                    childParams.add(new WsdlParameter(xmlschema));
                }
            } else if (item instanceof XmlSchemaSequence) {
                List<WsdlParameter> list = initChildParamsBySeqPart((XmlSchemaSequence) item);
                childParams.addAll(list);
            }
        }
        return childParams;
    }


    /**
     * Uses the first documentation item with any markup and returns the text of its first node
     * only; otherwise it returns the element name.
     */
    private String getDescFromAnnotation(XmlSchemaAnnotation annotation) {
        if (annotation != null) {
            List<XmlSchemaAnnotationItem> items = annotation.getItems();
            for (XmlSchemaAnnotationItem item : items) {
                if (item instanceof XmlSchemaDocumentation) {
                    XmlSchemaDocumentation doc = (XmlSchemaDocumentation) item;
                    NodeList markup = doc.getMarkup();
                    if (markup != null && markup.getLength() > 0) {
                        return markup.item(0).getTextContent();
                    }
                }
            }
        }
        return name;
    }

    public IscFieldType getIscFieldType() {
        // Complex nodes never reach the type-name lookup, so an anonymous or custom complex type
        // still maps to STRUCT.
        if (isComplex) {
            return IscFieldType.STRUCT;
        }
        return IscFieldType.getIscTypeByTypeName(originType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    public void setComplex(boolean complex) {
        isComplex = complex;
    }

    public void setChildParams(List<WsdlParameter> childParams) {
        this.childParams = childParams;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getOriginType() {
        return originType;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public List<WsdlParameter> getChildParams() {
        return childParams;
    }
}
