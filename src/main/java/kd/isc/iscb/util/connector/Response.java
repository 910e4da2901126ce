package kd.isc.iscb.util.connector;

import java.util.Map;

/** The result of saving one record: its id, what was done, entry id mappings, or an error. */
public class Response {

	private final String id;
	private final SaveDataType type;
	private final Map<String, String> entryMappings;
	private final String errorMessage;

	public Response(String id, SaveDataType type, Map<String, String> entryMappings) {
		this.id = id;
		this.type = type;
		this.entryMappings = entryMappings;
		this.errorMessage = null;
	}

	/** a failed save */
	public Response(String id, String errorMessage) {
		this.id = id;
		this.type = SaveDataType.FAILED;
		this.entryMappings = null;
		this.errorMessage = errorMessage;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	/** source entry id -> target entry id */
	public Map<String, String> getEntryMappings() {
		return entryMappings;
	}

	/** null when the save succeeded */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return type + "(" + id + ")" + (errorMessage == null ? "" : ": " + errorMessage);
	}
}
