/*
 * Catalogues the kinds of flow nodes: each constant names the form used to edit that kind of node
 * and supplies the parser that applies its parameters to a NodeBuilder. Callers pick a constant,
 * then call getEditorForm for editing or getParser for building. getParser constructs a new parser
 * on every call, so no parser state is shared between calls. Start, end and termination kinds that
 * have no form of their own reuse the manual starter form, and Lane has no parser.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.sf.parser.n.ApiInvokerParser;
import kd.isc.iscb.platform.core.sf.parser.n.BlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCompParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataConversionParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopySchemaParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyTriggerParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataLoaderParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataRetrieverParser;
import kd.isc.iscb.platform.core.sf.parser.n.EmptyNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EndTerminationParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventRaiserParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.ExternalWorkflowParser;
import kd.isc.iscb.platform.core.sf.parser.n.FieldMappingParser;
import kd.isc.iscb.platform.core.sf.parser.n.FunctionParser;
import kd.isc.iscb.platform.core.sf.parser.n.LoopBlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.ManualStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessagePublisherParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.NoticeSenderParser;
import kd.isc.iscb.platform.core.sf.parser.n.RPANodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.ScriptNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.ValueConversionParser;

/**
 * The order of the constants sets ordinal() and values(); adding new kinds at the end keeps
 * existing ordinals unchanged.
 */
public enum NodeCategory {

	/**
	 * Its form id is kept in ISC_SF_MANUAL_STARTER because three other constants reuse it.
	 */
	ManualStarter {
  		@Override
  		public String getEditorForm() {
  			return ISC_SF_MANUAL_STARTER;
  		}
		@Override
		public NodeParser getParser() {
			return new ManualStarterParser();
		}
  	},
	
	/**
	 * The timer, event and message starters each have a dedicated form and parser.
	 */
	TimerStarter {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_timer_starter";
  		}
		@Override
		public NodeParser getParser() {
			return new TimerStarterParser();
		}
  	},

	EventStarter {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_event_starter";
  		}
		@Override
		public NodeParser getParser() {
			return new EventStarterParser();
		}
  	},

	MessageStarter {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_message_starter";
  		}
		@Override
		public NodeParser getParser() {
			return new MessageStarterParser();
		}
  	},

	/**
	 * Shares the manual starter form; only its parser differs.
	 */
	SubFlowStarter {
  		@Override
  		public String getEditorForm() {
  			return ISC_SF_MANUAL_STARTER;
  		}
		@Override
		public NodeParser getParser() {
			return new SubFlowStarterParser();
		}
  	},

	/**
	 * Uses the manual starter form and an EmptyNodeParser, which is distinct from the
	 * EndTerminationParser that EndTermination uses below.
	 */
	End {
  		@Override
  		public String getEditorForm() {
  			return ISC_SF_MANUAL_STARTER;
  		}
		@Override
		public NodeParser getParser() {
			return new EmptyNodeParser();
		}
  	},

	/**
	 * The current data copy kind; the two deprecated variants below still map to their own forms
	 * and parsers.
	 */
	DataCopy {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_dc_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new DataCopyParser();
		}
  	},

	/**
	 * Deprecated, but still mapped, so nodes of this kind still resolve to a form and a parser.
	 */
	@Deprecated
  	DataCopySchema {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_dc_schema_editer";
  		}
		@Override 
		public NodeParser getParser() {
			return new DataCopySchemaParser();
		}
  	},

	/**
	 * Deprecated like DataCopySchema, yet still resolves to its own trigger form and parser.
	 */
	@Deprecated
  	DataCopyTrigger {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_dc_trigger_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new DataCopyTriggerParser();
		}
  	},

  	DataRetriever {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_data_retriever";
  		}
		@Override
		public NodeParser getParser() {
			return new DataRetrieverParser();
		}
  	},

  	FieldMapping {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_field_mapping";
  		}
		@Override
		public NodeParser getParser() {
			return new FieldMappingParser();
		}
  	},
  	
	DataConversion {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_data_conversion";
  		}
		@Override
		public NodeParser getParser() {
			return new DataConversionParser();
		}
  	},

	DataLoader {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_data_loader_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new DataLoaderParser();
		}
  	},

	DataComp {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_data_comp_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new DataCompParser();
		}
  	},

  	ValueConversion {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_value_conversion";
  		}
		@Override
		public NodeParser getParser() {
			return new ValueConversionParser();
		}
  	},

  	Function {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_function_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new FunctionParser();
		}
  	},

  	Script {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_script_node_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new ScriptNodeParser();
		}
  	},

  	RPA {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_rpa";
  		}
		@Override
		public NodeParser getParser() {
			return new RPANodeParser();
		}
  	},
  	
	ApiInvoker {
  		@Override
  		public String getEditorForm() {
  			return  "isc_sf_api_function";
  		}
		@Override
		public NodeParser getParser() {
			return new ApiInvokerParser();
		}
  	},

  	EventRaiser {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_event_raiser";
  		}
		@Override
		public NodeParser getParser() {
			return new EventRaiserParser();
		}
  	},

	MessagePublisher {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_message_publisher";
  		}
		@Override
		public NodeParser getParser() {
			return new MessagePublisherParser();
		}
  	},
	
	NoticeSender {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_notice_sender";
  		}
		@Override
		public NodeParser getParser() {
			return new NoticeSenderParser();
		}
  	},

	/**
	 * Has its own EndTerminationParser while reusing the manual starter form.
	 */
	EndTermination {
  		@Override
  		public String getEditorForm() {
  			return ISC_SF_MANUAL_STARTER;
  		}
		@Override
		public NodeParser getParser() {
			return new EndTerminationParser();
		}
  	},

	ExternalWorkflow {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_external_workflow";
  		}
		@Override
		public NodeParser getParser() {
			return new ExternalWorkflowParser();
		}
  	},

	/**
	 * The three waiting kinds match the three starter kinds (timer, event and message), each with
	 * its own form and parser.
	 */
	TimerWaiting {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_timer_waiting";
  		}
		@Override
		public NodeParser getParser() {
			return new TimerWaitingParser();
		}
  	},

	EventWaiting {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_event_waiting";
  		}
		@Override
		public NodeParser getParser() {
			return new EventWaitingParser();
		}
  	},

	MessageWaiting {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_message_waiting";
  		}
		@Override
		public NodeParser getParser() {
			return new MessageWaitingParser();
		}
  	}, 

	SubFlow {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_subflow_editor";
  		}
		@Override
		public NodeParser getParser() {
			return new SubFlowParser();
		}
  	},
	
  	Block {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_block";
  		}
		@Override
		public NodeParser getParser() {
			return new BlockParser();
		}
  	},
  	/**
  	 * Kept separate from Block, with its own form and LoopBlockParser.
  	 */
  	LoopBlock {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_loop_block";
  		}
		@Override
		public NodeParser getParser() {
			return new LoopBlockParser();
		}
  	},
  	
  	/**
  	 * Lane has an editor form but no parser: getParser returns null, so any caller that builds
  	 * nodes must check for null before calling parse.
  	 */
  	Lane {
  		@Override
  		public String getEditorForm() {
  			return "isc_sf_lane_editor";
  		}
		@Override
		public NodeParser getParser() {
			return null;
		}
  	},  	
	/**
	 * The lone semicolon ends the constant list after the trailing comma on Lane.
	 */
	;

	/**
	 * Declared after the constants because Java requires enum constants first; the constant bodies
	 * can still use it because a static final String set from a literal is a compile-time
	 * constant.
	 */
	private static final String ISC_SF_MANUAL_STARTER = "isc_sf_manual_starter";

	/**
	 * Every constant overrides this to return the form id used to edit a node of its kind.
	 */
	public abstract String getEditorForm();
	
	/**
	 * Every constant overrides this, returning a new parser instance on each call, or null for
	 * Lane.
	 */
	public abstract NodeParser getParser();
}
