/*
 * Creates an integer simple type and an environment variable of that type, then reads the variable
 * through a compiled script. It changes the variable, saves it again and reads it once more. Both
 * ids are static so cleanUp can delete the variable first and then the type rows.
 */
package kd.isc.iscb.platform.core.cache;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;

/** The save operation of a cached entity (here isc_env_variable) runs CacheableObjectSaveOp: the next read sees the saved value. */
public class CacheableObjectSaveOpTest {
	private static long type, var;

	@BeforeClass
	public static void setUp() {
		TestHost.boot();
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
		t.set("number", "int");
		t.set("name", "CacheableObjectSaveOpTest");
		t.set("data_type", "int");
		// The type must exist before the variable, which refers to it by id.
		type = save("isc_type_simple_value", t);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// The variable row is removed before the type it refers to.
		TestHost.update("DELETE FROM t_isc_env_variable WHERE fid = ?", var);
		TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", type);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", type);
	}

	private static long save(String entity, DynamicObject o) {
		// Asserting success here stops the test at a failed save instead of returning an unset id.
		assertEquals(true, OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()).isSuccess());
		return o.getLong("id");
	}

	@Test
	public void savingAChangedRecordClearsTheCache() {
		DynamicObject v = BusinessDataServiceHelper.newDynamicObject("isc_env_variable");
		v.set("number", "CacheableObjectSaveOpTest_v");
		v.set("name", "v");
		v.set("value", "1");
		v.set("type", type);
		var = save("isc_env_variable", v);
		// The stored value is the string "1", but the script yields the integer 1, so the value
		// comes back converted by its int type.
		assertEquals(1, IscScript.compile("return ISC_ENV.CacheableObjectSaveOpTest_v;").eval());

		// Reloaded by id so the second save works on the stored record.
		v = BusinessDataServiceHelper.loadSingle(var, "isc_env_variable");
		v.set("value", "2");
		save("isc_env_variable", v);
		// Reading 2 shows the earlier read of 1 was not served again after the update.
		assertEquals(2, IscScript.compile("return ISC_ENV.CacheableObjectSaveOpTest_v;").eval());
	}
}
