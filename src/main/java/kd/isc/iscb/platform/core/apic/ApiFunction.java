package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 一个 {@link NativeFunction 原生函数} 对应一个 {@link IscApiMeta 接口定义元对象}
 * </pre>
 * 
 */
public interface ApiFunction extends NativeFunction {
	/**
	 * The interface definition this function stands for; InvokeAPI passes it to
	 * IscApicUtil.invoke.
	 */
	IscApiMeta getMeta();
}
