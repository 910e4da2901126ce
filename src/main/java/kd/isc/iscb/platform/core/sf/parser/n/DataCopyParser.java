/*
 * Routes a data-copy node item by its schema_type to either the schema parser or the trigger
 * parser. Before delegating, it renames keys in the item, and for triggers in each parameter
 * entry, so each parser finds the keys it reads.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class DataCopyParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item){
		String schemaType =D.s(item.get("schema_type"));
		List<Map<String, Object>> params=(List<Map<String, Object>>)item.get("param_entries");
		// Only the exact value isc_data_copy goes to the schema parser; any other value, null
		// included, is handled as a trigger.
		if("isc_data_copy".equals(schemaType)){
			parseDataCopy(node,item,params);
		}else {
			parseDataCopyTrigger(node,item,params);
		}
	}
	private void parseDataCopy(NodeBuilder node, Map<String, Object> item,List<Map<String, Object>> params) {
		Object schema=item.get("schema");
		item.put("data_copy",schema);
		item.put("params_entry",params);
		new DataCopySchemaParser().parse(node,item);
	}
	private void parseDataCopyTrigger(NodeBuilder node, Map<String, Object> item,List<Map<String, Object>> params) {
		Object schema=item.get("schema");
		item.put("dc_trigger",schema);
		if(!CollectionUtils.isEmpty(params)) {
			for (Map<String, Object> map : params) {
				// The trigger parser reads variables_value keys, so the params_var values are
				// copied under those names in place. A null or empty list skips this step.
				map.put("variables_value_fixed",map.get("params_var_fixed"));
				map.put("variables_value",map.get("params_var"));
			}
		}
		new DataCopyTriggerParser().parse(node,item);
	}
}
