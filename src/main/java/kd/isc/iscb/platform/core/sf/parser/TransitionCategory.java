/*
 * Defines the three kinds of link between flow nodes. For each kind it supplies the runtime
 * Transition.Type, the id of the form that edits it and the parser that reads its properties.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.sf.parser.t.CompensationTransitionParser;
import kd.isc.iscb.platform.core.sf.parser.t.ErrorTransitionParser;
import kd.isc.iscb.platform.core.sf.parser.t.NormalTransitionParser;
import kd.isc.iscb.util.flow.core.Transition;

public enum TransitionCategory {

	NormalTransition {
		
		@Override
		public Transition.Type getType() {
			return Transition.Type.NORMAL;
		}

		@Override
    	public String getEditorForm() {
    		// Form ids are plain strings; the compensation id has no "_editor" suffix, unlike the
    		// other two.
    		return "isc_sf_normal_link_editor";
    	}
		
    	@Override
    	public TransitionParser getParser() {
    		// Every call returns a new parser, so callers share no parser state.
    		return new NormalTransitionParser();
    	}
	},
	ErrorTransition {
		
		@Override
		public Transition.Type getType() {
			return Transition.Type.ERROR;
		}

		@Override
    	public String getEditorForm() {
    		return "isc_sf_error_link_editor";
    	}
		
    	@Override
    	public TransitionParser getParser() {
    		return new ErrorTransitionParser();
    	}
		
	},
	CompensationTransition {

		@Override
		public Transition.Type getType() {
			return Transition.Type.COMPENSATION;
		}

		@Override
    	public String getEditorForm() {
    		return "isc_sf_compensation_link";
    	}
		
    	@Override
    	public TransitionParser getParser() {
    		return new CompensationTransitionParser();
    	}
		
	},
	;
	
	public abstract Transition.Type getType();
	
	public abstract String getEditorForm();
	
	public abstract TransitionParser getParser();
	
}
