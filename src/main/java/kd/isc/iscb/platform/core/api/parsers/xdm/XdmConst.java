/*
 * Holds the key names read from an XDM API export entry and its parameter declarations, plus the
 * paging param names and one entity type name. Implementing classes such as the parser and builder
 * use these names unqualified.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

public interface XdmConst {
    String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";
    String NAME = "name";
    String NAMEEN = "nameEn";
    String DESCRIPTION = "description";
    String DESCRIPTIONEN = "descriptionEn";
    String REQUESTPARAMETERS = "requestParameters";
    String RESPONSEPARAMETERS = "responseParameters";
    String REQUESTEXAMPLE = "requestExample";
    String RESPONSEEXAMPLE = "responseExample";
    String EXCEPTIONEXAMPLE = "exceptionExample";
    String REQUESTURL = "requestUrl";
    String REQUESTMETHOD = "requestMethod";
    String ID = "id";
    String TYPE = "type";
    String EXAMPLEVALUES = "exampleValues";
    String ISREQUIRED = "isRequired";
    String GROUP = "group";

    String FUNCTIONINTERFACEINFO = "functionInterfaceInfo";
    String PARAMS = "params";

    /**
     * These two names serve both as the substrings searched for in the URL and as the names of the
     * added input params.
     */
    String PAGESIZE = "pageSize";
    String CURPAGE = "curPage";
}
