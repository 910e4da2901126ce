/*
 * Adjusts an API schema record before it is saved: new event-trigger records and every other
 * entity type are forced to disabled, and script_editor is copied from format_script.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public class APISchemaPostHandler implements PostHandler {

	@Override
    public void handle(DynamicObject o) {
        // 防止保存事件触发器后，其被设置为启用
        // 触发器的“启用”属性，由具体功能单独控制，如定时、MQ、事件等
    	if("isc_call_api_by_evt".equals(o.getDataEntityType().getName())) {
    		//  新建时设置为停用
	        if (!o.getDataEntityState().getFromDatabase()) {
	            o.set("enable", 0);
	        }
    	}else {
    		// Non-event entities are set to disabled even when the record already exists in the
    		// database.
    		o.set("enable", 0);
    	}
        
        o.set("script_editor", o.get("format_script"));
    }
}
