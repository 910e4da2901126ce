// Stand-in for the host platform's API (kd.bos): an operation of an entity: key, kind (save/delete), title, field values it sets, plug-in classes.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationInfo {
	public final String key, type, title;
	public final Map<String, Object> sets = new LinkedHashMap<>();
	public final List<String> plugins = new ArrayList<>();

	public OperationInfo(String key, String type, String title) {
		this.key = key;
		this.type = type;
		this.title = title;
	}
}
