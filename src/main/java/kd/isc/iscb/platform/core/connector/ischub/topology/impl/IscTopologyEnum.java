/*
 * Maps each node type to the class that computes its neighbours. Constant names equal the entity
 * keys used as the type part of node strings, so valueOf on that part picks the constant, and
 * getTopology builds a node object for the given id. valueOf throws IllegalArgumentException for a
 * type with no constant.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import kd.isc.iscb.platform.core.connector.ischub.topology.ISCEventTopology;

public enum IscTopologyEnum {

	isc_metadata_schema {
		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyMeta(id);
		}
	},
	isc_data_source {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyDataSource(id);
		}

	},
	isc_data_copy_trigger {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyTrigger(id);
		}

	},
	isc_service_flow {
		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyServiceFlow(id);
		}

	},
	isc_call_api_by_evt {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyAPITrigger(id);
		}

	},
	isc_apic_script {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyScriptApi(id);
		}

	},
	isc_apic_by_meta_schema {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyMetaApi(id);
		}

	},
	isc_apic_by_dc_trigger {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyTriggerApi(id);
		}

	},
	isc_apic_by_sf {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyServiceFlowApi(id);
		}

	},
	isc_mq_bill_data_pub {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyMesBillPub(id);
		}

	},
	isc_custom_function {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyCustomFunction(id);
		}

	},
	isc_apic_mservice {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyApicMservice(id);
		}

	},
	isc_apic_for_external_api {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyExternalApi(id);
		}

	},
	isc_data_copy {

		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyDataCopy(id);
		}

	},
	isc_apic_by_dc_schema{
		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologySchemaApi(id);
		}
	},
	isc_value_conver_rule{
		@Override
		public ISCEventTopology getTopology(long id) {
			return new IscTopologyConvertRule(id);
		}
	};
	
	/**
	 * Every shown constant returns a new instance on each call; nothing is cached, and the
	 * instance holds only the id.
	 */
	public abstract ISCEventTopology getTopology(long id);

}
