/*
 * Defines starter kinds for a service flow. Each Type supplies a default diagram for a new flow,
 * and a FlowStarter reports its kind while inheriting enable and disable from FlowTrigger.
 */
package kd.isc.iscb.platform.core.sf;

public interface FlowStarter extends FlowTrigger {
	/**
	 * Each constant overrides defaultDiagram, so adding a kind means supplying its own diagram.
	 */
	public enum Type {
		MANUAL {

			@Override
			public String defaultDiagram() {
				// Two nodes, a start of this kind at y 130 and an End at y 440, with no links and
				// count "2"; the JSON is wrapped in parentheses. Only the start node's type
				// differs between constants.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"开始\",\"type\":\"ManualStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"结束\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		TIMER {

			@Override
			public String defaultDiagram() {
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"开始\",\"type\":\"TimerStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"结束\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		EVENT {

			@Override
			public String defaultDiagram() {
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"开始\",\"type\":\"EventStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"结束\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		MESSAGE {
			@Override
			public String defaultDiagram() {
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"开始\",\"type\":\"MessageStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"结束\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		SUB_FLOW {
			@Override
			public String defaultDiagram() {
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"开始\",\"type\":\"SubFlowStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"结束\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}

		};

		/**
		 * Abstract, so every constant body must implement it.
		 */
		public abstract String defaultDiagram();
	}

	/**
	 * The kind of this starter, one of the Type constants.
	 */
	Type getType();
}
