package kd.isc.iscb.util.connector.server;

import java.util.UUID;

/** The handle of a result kept by a connector context for a later fetch (ConnectorContext.getResult). */
public class Returns {

	private final String id = UUID.randomUUID().toString();
	private final String command;

	public Returns(String command) {
		this.command = command;
	}

	@Override
	public String toString() {
		return command + ":" + id;
	}
}
