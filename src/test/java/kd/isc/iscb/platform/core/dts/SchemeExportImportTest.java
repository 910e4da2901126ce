package kd.isc.iscb.platform.core.dts;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;

/** A trigger whose scheme uses a custom function: exported, gone (as in a second database), imported and run. */
public class SchemeExportImportTest {
	private DcFixture fx;
	private long fn;

	@After
	public void cleanUp() throws Exception {
		fx.close();
		// Child tables go before the main table. Import recreated the function under the same fid,
		// so it has to be removed here.
		for (String t : new String[] { "t_isc_custom_function_fn", "t_isc_custom_function_rs", "t_isc_custom_function_l", "t_isc_custom_function" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", fn);
		}
	}

	private static void delete(String entity, long id) {
		DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "=", id) });
	}

	@Test
	public void schemeWithCustomFunctionIsImportedAndRuns() throws Exception {
		fx = new DcFixture("DtsSchemeFn", "self");
		fx.scheme("fqty", "ResumeOnError");
		fn = (Long) Launcher.save("isc_custom_function", JSON.parseObject("{number:'DtsSchemeFn_twice', name:'twice', script_jst_tag:'r = q * 2;',"
				+ " function_entries:[{function_name:'q', function_type:'int'}], result_entries:[{result_name:'r', result_type:'int'}]}")).getSuccessPkIds().get(0);
		DynamicObject s = BusinessDataServiceHelper.loadSingle(fx.schema, "isc_data_copy");
		// Depends on DcFixture's scheme putting the target of fqty at entry index 2. It becomes
		// twice the source value.
		s.getDynamicObjectCollection("mapping_entries").get(2).set("fixed_value", "<% twice(src.fqty) %>");
		// Registers the function under the number "twice", the name the fixed-value script calls.
		DynamicObject f = s.getDynamicObjectCollection("function_entryentity").addNew();
		f.set("custom_function", fn);
		f.set("function_number", "twice");
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[] { s }, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExportDynamicObject.export(out, BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger"));

		// Dependent records are deleted first: trigger, then scheme, then function. This mimics a
		// database that has none of them.
		delete("isc_data_copy_trigger", fx.trigger);
		delete("isc_data_copy", fx.schema);
		delete("isc_custom_function", fn);
		ImportDynamicObject.innerImport(new ByteArrayInputStream(out.toByteArray()));
		// Cleared so the scheme and the function are read from the imported rows and not from
		// cached objects.
		CacheableObjectManager.clearCache();
		assertEquals(true, QueryServiceHelper.exists("isc_data_copy_trigger", fx.trigger));
		assertEquals("isc_custom_function", BusinessDataServiceHelper.loadSingle(fx.schema, "isc_data_copy")
				.getDynamicObjectCollection("function_entryentity").get(0).getString("res_category"));
		// fqty 3 goes through twice() and lands as 6, giving "1:a:6".
		fx.insertSource(new Object[] { 1L, "a", 3 });
		DataCopyOpenApi.executeBySchema(fx.p + "_dc", null, 10, false);
		assertEquals(Arrays.asList("1:a:6"), fx.target());
	}
}
