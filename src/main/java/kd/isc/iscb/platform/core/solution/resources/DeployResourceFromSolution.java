/*
 * Loads every main and referenced resource entry of one solution, identified by its number, into a
 * ResourceMapping when the object is constructed. It then answers two lookups by entry id: the
 * entry row itself, and the entry rows of each solution resource that entry depends on.
 * Dependencies come from DependentParser walking the entry's stored JSON content. The entry's own
 * record is removed from that result.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class DeployResourceFromSolution {
    private static final String FTYPE = "ftype";
    private final String SOLUTION_NUMBER;

    /**
     * Filled once in the constructor; both public methods only read it.
     */
    private final ResourceMapping resourceMapping = new ResourceMapping();

    public DeployResourceFromSolution(String solutionNumber) {
        this.SOLUTION_NUMBER = solutionNumber;
        // The query runs during construction, so a database failure surfaces from the constructor.
        queryResourcesFromSolution();
    }

    /**
     * 查询解决方案资源
     */
    private void queryResourcesFromSolution() {
        // The two queries differ only in table: main entries versus referenced entries, each
        // joined to the solution header on fid.
        String mainResSql = "select en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fcontent_tag, so.fnumber as solution_number from t_isc_solution_mr en, t_isc_solution_center so where so.fnumber = ? and en.fid = so.fid";
        String refResSql = "select en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fcontent_tag, so.fnumber as solution_number from t_isc_solution_rr en, t_isc_solution_center so where so.fnumber = ? and en.fid = so.fid";
        // The connection is closed in finally on both paths, and any exception is rethrown through
        // D.e.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> mainDataRows = DbUtil.executeList(cn, mainResSql, Collections.singletonList(SOLUTION_NUMBER), Collections.singletonList(Types.VARCHAR));
            List<DataRow> refDataRows = DbUtil.executeList(cn, refResSql, Collections.singletonList(SOLUTION_NUMBER), Collections.singletonList(Types.VARCHAR));
            addResourcesToMapping(mainDataRows, refDataRows);
        } catch (Exception e) {
            throw D.e(e);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * 添加资源到对象映射表
     * @param mainDataRows 主资源
     * @param refDataRows 引用资源
     */
    private void addResourcesToMapping(List<DataRow> mainDataRows, List<DataRow> refDataRows){
        // Each row becomes a new entry row in its own freshly created isc_solution_center object,
        // with the entry id as pk and the JSON content in the content tag field. ftype is the key
        // that ResourceMapping later matches against entity names.
        for (DataRow row : mainDataRows) {
            DynamicObjectCollection mainResources = BusinessDataServiceHelper.newDynamicObject("isc_solution_center").getDynamicObjectCollection("main_resources");
            DynamicObject mainResRow = mainResources.addNew();
            mainResRow.set("id", row.get("fentryid"));
            mainResRow.set("main_res_type", row.get("ftype"));
            mainResRow.set("main_res_number", row.get("fnumber"));
            mainResRow.set("main_res_name", row.get("fname"));
            mainResRow.set("main_res_pk", row.get("fres_pk"));
            mainResRow.set("main_res_time", row.get("fres_time"));
            mainResRow.set("main_res_content_tag", row.get("fcontent_tag"));
            resourceMapping.addMainResMapping(D.s(row.get(FTYPE)), mainResRow);
        }
        // Referenced entries get the same treatment, in the ref_resources collection with ref_res_
        // fields.
        for (DataRow row : refDataRows) {
            DynamicObjectCollection mainResources = BusinessDataServiceHelper.newDynamicObject("isc_solution_center").getDynamicObjectCollection("ref_resources");
            DynamicObject refResRow = mainResources.addNew();
            refResRow.set("id",row.get("fentryid"));
            refResRow.set("ref_res_type",row.get("ftype"));
            refResRow.set("ref_res_number",row.get("fnumber"));
            refResRow.set("ref_res_name",row.get("fname"));
            refResRow.set("ref_res_pk",row.get("fres_pk"));
            refResRow.set("ref_res_time",row.get("fres_time"));
            refResRow.set("ref_res_content_tag",row.get("fcontent_tag"));
            resourceMapping.addRefResMapping(D.s(row.get(FTYPE)), refResRow);
        }
    }

    /**
     * The graph includes the root record, which is filtered out by matching both entity name and
     * id. The remaining keys are mapped back to entry rows in the order parse returned them.
     */
    public List<DynamicObject> loadDependencies(long entryid){
        Map<String, Object> data = resourceMapping.load(entryid);
        String entity = D.s(data.get("$entityname"));
        DependentParser parser = new DependentParser(entity,data,resourceMapping);
        List<Pair<String, String>> resKeys = parser.parse();
        List<Pair<String, String>> newKeys = new ArrayList<>(resKeys.size());
        for (Pair<String, String> pair : resKeys) {
            if (!(pair.getA().equals(D.s(data.get("$entityname"))) && pair.getB().equals(D.s(data.get("id"))))) {
                newKeys.add(pair);
            }
        }
        return resourceMapping.findEntryByKey(newKeys);
    }

    /**
     * Returns null when no entry has that id.
     */
    public DynamicObject loadMain(long entryid) {
        return resourceMapping.get(entryid);
    }
}
