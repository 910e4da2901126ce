package kd.isc.iscb.util.connector.server;

/** Kinds of integration objects a connection offers. */
public enum MetaType {
	TABLE, VIEW, ENTITY, ENUM, SERVICE, QUERY, STRUCT, EVT_RSC
}
