/*
 * Builds a directed graph from named vertices and from edges whose ends may be keys that are never
 * added as vertices. topSort then orders the vertex values by Kahn's algorithm, with in-degree
 * counts rebuilt on each call, so the graph may keep growing between sorts.
 */
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph of named vertices holding values. append(from, to) says that from comes before to;
 * topSort() lists the values in such an order and leaves out the vertices on or behind a cycle.
 */
public class Graph<T> {

	/**
	 * Insertion order fixes the order of getNodes and of ties in topSort; appending an existing
	 * key replaces its value but keeps its place.
	 */
	private final Map<String, T> vertices = new LinkedHashMap<String, T>();
	private final Map<String, Set<String>> edges = new HashMap<String, Set<String>>();

	public void appendVertex(String key, T value) {
		vertices.put(key, value);
	}

	public boolean contains(String key) {
		return vertices.containsKey(key);
	}

	public void append(String from, String to) {
		Set<String> targets = edges.get(from);
		if (targets == null) {
			// A set, so appending the same edge twice counts only once toward the target's
			// in-degree.
			targets = new LinkedHashSet<String>();
			edges.put(from, targets);
		}
		targets.add(to);
	}

	public boolean contains(String from, String to) {
		Set<String> targets = edges.get(from);
		return targets != null && targets.contains(to);
	}

	public int getNodeCount() {
		return vertices.size();
	}

	/** A new set of the vertex values. */
	public Set<T> getNodes() {
		return new LinkedHashSet<T>(vertices.values());
	}

	public List<T> topSort() {
		Map<String, Integer> inDegree = new HashMap<String, Integer>();
		for (String v : vertices.keySet()) {
			inDegree.put(v, 0);
		}
		for (Map.Entry<String, Set<String>> e : edges.entrySet()) {
			// Edges out of a key that is not a vertex add no in-degree, and edges into such a key
			// are skipped by the null check below.
			if (!vertices.containsKey(e.getKey())) {
				continue;
			}
			for (String to : e.getValue()) {
				Integer d = inDegree.get(to);
				if (d != null) {
					inDegree.put(to, d + 1);
				}
			}
		}
		ArrayDeque<String> ready = new ArrayDeque<String>();
		for (String v : vertices.keySet()) {
			if (inDegree.get(v) == 0) {
				ready.add(v);
			}
		}
		List<T> result = new ArrayList<T>(vertices.size());
		// Example: a→b, b→c and c→b give in-degrees a 0, b 2, c 1; a is emitted and lowers b to 1,
		// which never reaches 0, so the result is [a].
		while (!ready.isEmpty()) {
			String v = ready.poll();
			result.add(vertices.get(v));
			Set<String> targets = edges.get(v);
			if (targets != null) {
				for (String to : targets) {
					Integer d = inDegree.get(to);
					if (d != null) {
						inDegree.put(to, d - 1);
						if (d == 1) {
							ready.add(to);
						}
					}
				}
			}
		}
		return result;
	}
}
