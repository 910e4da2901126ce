/*
 * Property accessor for WebApiContext targets in scripts. It maps three property names onto the
 * context's getters and rejects every write.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.entity.api.WebApiContext;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.PropertyAccessor;

/** 脚本中的 #request (WebApiContext): 只读属性 data, queryString, requestURL */
public class WebApiContextPropertyAccessor implements PropertyAccessor {

	@Override
	public Class<?> targetClass() {
		return WebApiContext.class;
	}

	@Override
	public Object get(Object tar, String property) {
		WebApiContext ctx = (WebApiContext) tar;
		// Names match case-sensitively; any other name raises an error that lists the accepted
		// ones.
		switch (property) {
			case "data":
				return ctx.getData();
			case "queryString":
				return ctx.getQueryString();
			case "requestURL":
				return ctx.getRequestURL();
			default:
				throw new IscBizException("请求对象没有属性：" + property + "（可用：data, queryString, requestURL）");
		}
	}

	@Override
	public Object set(Object tar, String property, Object value) {
		throw new IscBizException("请求对象是只读的，不能设置属性：" + property);
	}
}
