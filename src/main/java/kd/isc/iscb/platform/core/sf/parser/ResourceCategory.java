/*
 * Lists the kinds of resource a service flow can reference, and each kind works as a factory for
 * its own Resource type. A parser that has the id, number and name of a resource calls create on
 * the matching constant. That constant passes itself in, so the resulting resource can report its
 * category later. getEntityType gives a lowercase form of the constant name and computes it once
 * per constant.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Locale;

import kd.isc.iscb.platform.core.dc.f.script.ExportFileTriggerResource;
import kd.isc.iscb.platform.core.dc.f.script.ImportFileTriggerResource;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.res.ExternalApiResource;
import kd.isc.iscb.platform.core.sf.res.IscApicWebApiResource;
import kd.isc.iscb.platform.core.sf.res.IscUserDefinedEventResource;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.res.MicroServiceResource;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.res.ScriptApiResource;
import kd.isc.iscb.platform.core.sf.res.ScriptFunctionResource;
import kd.isc.iscb.platform.core.sf.res.ServiceFlowResource;
import kd.isc.iscb.platform.core.sf.res.SubscriberResource;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;

/**
 * Declaration order sets each constant's ordinal, so adding a constant at the end leaves existing
 * ordinals unchanged.
 */
public enum ResourceCategory {

	ISC_DATA_SOURCE {

		@Override
		public Resource create(long id, String number, String name) {
			// Passing this ties the resource to its category, and ApiInvokerParser compares that
			// category with the node's func_type.
			return new DataSourceResource(this, id, number, name);
		}
	},
	ISC_DATA_COPY {

		@Override
		public Resource create(long id, String number, String name) {
			// DataConversionParser accepts only this resource type as an integration schema.
			return new DataCopySchemaResource(this, id, number, name);
		}
	},
	ISC_VALUE_CONVER_RULE {

		@Override
		public Resource create(long id, String number, String name) {
			return new ValueConversionRuleResource(this, id, number, name);
		}
	},
	ISC_DATA_COPY_TRIGGER {
		@Override
		public Resource create(long id, String number, String name) {
			return new DataCopyTriggerResource(this, id, number, name);
		}
	},
	ISC_CUSTOM_FUNCTION {

		@Override
		public Resource create(long id, String number, String name) {
			return new ScriptFunctionResource(this, id, number, name);
		}
	},
	ISC_METADATA_SCHEMA {

		@Override
		public Resource create(long id, String number, String name) {
			return new MetaSchemaResource(this, id, number, name);
		}
	},
	ISC_APIC_FOR_EXTERNAL_API {

		@Override
		public Resource create(long id, String number, String name) {
			return new ExternalApiResource(this, id, number, name);
		}
	},
	ISC_APIC_SCRIPT {

		@Override
		public Resource create(long id, String number, String name) {
			return new ScriptApiResource(this, id, number, name);
		}
	},
	ISC_MQ_SUBSCRIBER {

		@Override
		public Resource create(long id, String number, String name) {
			return new SubscriberResource(this, id, number, name);
		}
	},
	ISC_SERVICE_FLOW {

		@Override
		public Resource create(long id, String number, String name) {
			return new ServiceFlowResource(this, id, number, name);
		}
	},
	ISC_APIC_MSERVICE {

		@Override
		public Resource create(long id, String number, String name) {
			return new MicroServiceResource(this, id, number, name);
		}
	},
	ISC_MQ_PUBLISHER {

		@Override
		public Resource create(long id, String number, String name) {
			return new MqPubTopicResource(this, id, number, name);
		}
	},
	ISC_DATA_COMP {

		@Override
		public Resource create(long id, String number, String name) {
			// DataCompParser rejects any resource other than this type as a comparison schema.
			return new DataCompResource(this, id, number, name);
		}

	},
	ISC_EXPORT_FILE_TRIGGER {

		@Override
		public Resource create(long id, String number, String name) {
			return new ExportFileTriggerResource(this, id, number, name);
		}
	},
	ISC_IMPORT_FILE_TRIGGER {

		@Override
		public Resource create(long id, String number, String name) {
			return new ImportFileTriggerResource(this, id, number, name);
		}
	},
	ISC_USER_DEFINED_EVENT {

		@Override
		public Resource create(long id, String number, String name) {
			return new IscUserDefinedEventResource(this, id, number, name);
		}
	},
	ISC_APIC_WEBAPI {

		@Override
		public Resource create(long id, String number, String name) {
			return new IscApicWebApiResource(this, id, number, name);
		}
	},
	/**
	 * The lone semicolon ends the constant list so the shared members below can be declared.
	 */
	;

	/**
	 * Cache for getEntityType; it stays null until the first call on this constant.
	 */
	private String entity;

	/**
	 * Each constant overrides this and returns a new resource of its own type on every call.
	 */
	public abstract Resource create(long id, String number, String name);

	/**
	 * Example: ISC_APIC_SCRIPT gives "isc_apic_script", which matches func_type in
	 * ApiInvokerParser's case-insensitive check.
	 */
	public String getEntityType() {
		String entity = this.entity;
		if (entity == null) {
			// Locale.ENGLISH keeps lowercasing the same in every default locale; concurrent first
			// calls may each compute it, but they store equal strings.
			entity = this.entity = this.name().toLowerCase(Locale.ENGLISH);
		}
		return entity;
	}
}
