/*
 * Maps each trigger kind to a factory for its finder, bound to a given database link id. InitData
 * goes through all constants, so each kind's triggers end up in the bindings.
 */
package kd.isc.iscb.platform.core.dc.s;

/**
 * 触发类型
 *
 */
public enum TriggerType {

	DataCopyTrigger() {

		@Override
		public TriggerFinder getTriggerFinder(long dbLinkId) {
			return new DataCopyTriggerFinder(dbLinkId);
		}
	},

	EntityEventTrigger() {

		@Override
		public TriggerFinder getTriggerFinder(long dbLinkId) {
			return new EntityEventTriggerFinder(dbLinkId);
		}

	},

	ServiceFlowTrigger() {
		@Override
		public TriggerFinder getTriggerFinder(long dbLinkId) {
			return new ServiceFlowTriggerFinder(dbLinkId);
		}

	},

	APITrigger() {

		@Override
		public TriggerFinder getTriggerFinder(long dbLinkId) {
			return new APITriggerFinder(dbLinkId);
		}
	};

	public abstract TriggerFinder getTriggerFinder(long dbLinkId);

}
