/*
 * Checks ResourceControl's answers for a metadata schema built in memory by res, and
 * ImportController's omission rule on rows written straight into the import table. A null answer
 * means the operation is allowed, and a message means it is refused. The production switches are
 * system properties, so cleanUp clears them along with the saved schema rows and the two import
 * rows. This keeps later tests unaffected.
 */
package kd.isc.iscb.platform.core.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;

/** Protection of resources: read-only resources of another tenant, the production switches, and the import's omission rule. */
public class ResourceControlTest {
	/**
	 * Fixed ids for the schema (RES) and the import rows (ROW and ROW + 1), so cleanUp deletes
	 * exactly what the tests wrote.
	 */
	private static final long RES = 918000000000000801L, ROW = 918000000000000802L;

	@After
	public void cleanUp() throws Exception {
		System.clearProperty("iscb.env");
		System.clearProperty("iscb.appparam.default_invalid");
		System.clearProperty("iscb.appparam.allow_operation");
		TestHost.update("DELETE FROM t_isc_dataschema WHERE fid = ?", RES);
		TestHost.update("DELETE FROM t_isc_dataschema_l WHERE fid = ?", RES);
		TestHost.update("DELETE FROM t_iscb_dts_imp_mrs2 WHERE fentryid IN (?, ?)", ROW, ROW + 1);
	}

	/**
	 * Sets only id, number, protect level and source tenant. Passing null leaves the level or
	 * tenant unset.
	 */
	private static DynamicObject res(String level, String tenant) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		o.set("id", RES);
		o.set("number", "ResourceControlTest");
		o.set("protect_level", level);
		o.set("source_tenant", tenant);
		return o;
	}

	@Test
	public void readOnlyAndProductionRules() {
		TestHost.boot();
		DynamicObject foreign = res("只读", "another-tenant");
		// A resource of this level from another tenant refuses modify and delete, each with its
		// own message, but copy returns null and is allowed.
		assertTrue(ResourceControl.checkOpPermission("modify", foreign).contains("不允许修改"));
		assertTrue(ResourceControl.checkOpPermission("delete", foreign).contains("不允许删除"));
		assertNull(ResourceControl.checkOpPermission("copy", foreign));
		// A READ_ONLY resource owned by the current tenant stays modifiable.
		assertNull(ResourceControl.checkOpPermission("modify", res("READ_ONLY", RequestContext.get().getTenantId())));

		// With iscb.env set to "proc", a resource with no level refuses modify and new resources
		// are refused. The UNPROTECTED level still lets modify through.
		System.setProperty("iscb.env", "proc");
		DynamicObject plain = res(null, null);
		assertNotNull(ResourceControl.checkOpPermission("modify", plain));
		assertNull(ResourceControl.checkOpPermission("modify", res("UNPROTECTED", null)));
		assertNotNull(ResourceControl.checkNewPermission());
		// Setting both app parameters to their yes values lifts those production refusals for both
		// modify and new.
		System.setProperty("iscb.appparam.default_invalid", "default_invalid_yes");
		System.setProperty("iscb.appparam.allow_operation", "allow_operation_yes");
		assertNull(ResourceControl.checkOpPermission("modify", plain));
		assertNull(ResourceControl.checkNewPermission());
	}

	/** An UPDATE of a local read-only resource of another tenant is omitted; one of a resource not yet here is imported. */
	@Test
	public void importOmitsProtectedLocalResource() throws Exception {
		TestHost.boot();
		SaveServiceHelper.save(new DynamicObject[] { res("READ_ONLY", "another-tenant") });
		// Each row is an UPDATE in state READY for one resource key. The type column holds the
		// entity title of isc_metadata_schema as FileResourceUtil gives it.
		String sql = "INSERT INTO t_iscb_dts_imp_mrs2 (fid, fentryid, fseq, foperation, ftype, fstate, fres_pk) VALUES (1, ?, 1, 'UPDATE', ?, 'READY', ?)";
		String type = FileResourceUtil.getEntityTitle("isc_metadata_schema");
		TestHost.update(sql, ROW, type, String.valueOf(RES));
		TestHost.update(sql, ROW + 1, type, String.valueOf(RES + 1));
		// ROW refers to the saved protected RES. ROW + 1 refers to RES + 1, which is never saved
		// here.
		assertEquals(true, ImportController.isOmitted("T_ISCB_DTS_IMP_MRS2", ROW));
		assertEquals(false, ImportController.isOmitted("T_ISCB_DTS_IMP_MRS2", ROW + 1));
	}
}
