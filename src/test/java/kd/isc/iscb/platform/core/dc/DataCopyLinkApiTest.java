/*
 * Exercises testConnection, executeQuerySQL and syncMetaData against a PostgreSQL-typed link. The
 * fixture supplies three source rows and the link. An extra table is created so that its metadata
 * can be synced and then checked for column names and the primary key. Only the query and the
 * metadata sync run with the licence pushed. cleanUp removes the metadata record and drops the
 * extra table before closing the fixture.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;

/** The link utilities of DataCopyOpenApi on a PostgreSQL link: test, ad-hoc SELECT, synchronising one table's metadata. */
public class DataCopyLinkApiTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			// The synced metadata record carries the table's name as full_name, so it is found and
			// deleted by that name.
			DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("full_name", "=", fx.p + "_extra") });
			TestHost.update("DROP TABLE IF EXISTS " + fx.p + "_extra");
			fx.close();
		}
	}

	@Test
	public void testQueryAndSyncMetaOnPostgresLink() throws Exception {
		fx = new DcFixture("DcLinkApi", "PostgreSQL");
		fx.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 5 }, new Object[] { 3L, "c", 9 });
		// fid is the primary key, which is why the expected property string marks it with an
		// asterisk.
		TestHost.update("CREATE TABLE " + fx.p + "_extra (fid bigint PRIMARY KEY, fnote varchar(20))");
		String link = fx.p + "_link";
		Map<String, Object> t = DataCopyOpenApi.testConnection(link);
		assertEquals(t.toString(), Boolean.TRUE, t.get("success"));
		Object id;
		ConnectionManager.pushResLicense(true);
		try {
			// The value 2 is bound with JDBC type INTEGER. fqty > 2 matches b (5) and c (9); with
			// the final 1, only the first by fid, b, is expected back.
			List<?> rows = (List<?>) DataCopyOpenApi.executeQuerySQL(link, "SELECT fname FROM " + fx.src + " WHERE fqty > ? ORDER BY fid",
					Arrays.<Object>asList(2), Arrays.asList(java.sql.Types.INTEGER), 1);
			assertEquals(1, rows.size());
			assertEquals("b", ((Map<?, ?>) rows.get(0)).get("fname"));
			// The id returned is the key of the saved metadata record, which is loaded below.
			id = DataCopyOpenApi.syncMetaData(fx.p + "_ds", "TABLE", fx.p + "_extra");
		} finally {
			ConnectionManager.popResLicense();
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		StringBuilder props = new StringBuilder();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			// Each column adds its name, an asterisk if it is a key, and a space, giving "fid*
			// fnote " with a trailing space.
			props.append(p.getString("prop_name")).append(p.getBoolean("is_primary_key") ? "*" : "").append(' ');
		}
		assertEquals("fid* fnote ", props.toString());
	}
}
