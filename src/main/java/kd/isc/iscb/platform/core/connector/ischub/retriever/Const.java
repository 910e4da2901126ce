/*
 * Holds shared string constants for the retrievers; IscMetaRetriever also writes the struct type
 * and schema names as literals.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever;

public abstract interface Const
{
	public static final String BASE_STRUCT_INFO = "BASE_STRUCT_INFO";
	public static final String STRUCT = "STRUCT";
	public static final String ALL = "all";
	public static final String UPDATE = "update";
}
