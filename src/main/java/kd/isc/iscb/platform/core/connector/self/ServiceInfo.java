package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.orm.util.Assert;
import kd.bos.service.lookup.ServiceLookup;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEventFactory;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class ServiceInfo {

	/**
	 * 根据微服务名获取微服务或方法信息 full_name包含所有信息字符串,如:
	 * xxx//cloudId.appId.serviceName.methodName
	 */
	public static List<Map<String, Object>> getX(String full_name) {
		// Event names skip service parsing; any other prefix is treated as a micro service and
		// wrapped in a single-element list.
		if (full_name.startsWith("wfevent://") || full_name.startsWith("account_event://")) {
			return ServiceEventFactory.create(full_name).getServiceInfo();
		}
		return Collections.singletonList(get(full_name));

	}

	/**
	 * 根据微服务名获取方法信息 full_name包含所有信息字符串,如:
	 * xxx//cloudId.appId.serviceName.methodName
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> get(String full_name) {
		// full_name like
		// xxx://bos.workflow.IDevelopService.getAllDevelopServiceList
		MicroService service = parseService(full_name);
		Field serviceMap = null;
		Class<?> factory = null;
		try {
			factory = loadServiceFactory(service);
			serviceMap = getServiceMapField(factory);
		} catch (Exception e) {
			throw new IscBizException("暂时无法获取该服务,请手动填写!", e);
		}
		try {
			Map<String, String> serviceImpls = (Map<String, String>) serviceMap.get(factory);
			Map<String, Object> meta = initServiceMap(full_name);
			// Entries are scanned until one whose key equals the service name yields a method of
			// the wanted name; if none does, the error names full_name.
			for (Map.Entry<String, String> entry : serviceImpls.entrySet()) {
				if (foundServiceMataInfo(service, meta, entry))
					return meta;
			}
			throw new IscBizException("未能找到服务" + full_name + "，请检查微服务名是否正确.");

		} catch (IllegalArgumentException | IllegalAccessException | ClassNotFoundException e) {
			throw D.e(e);
		}

	}

	private static boolean foundServiceMataInfo(MicroService service, Map<String, Object> meta,
			Map.Entry<String, String> entry) throws ClassNotFoundException {
		if (!entry.getKey().equals(service.getServiceName())) {
			return false;
		}
		Class<?> clazz = Class.forName(entry.getValue());
		Method[] methods = clazz.getDeclaredMethods();

		// Only the first match in getDeclaredMethods order is used, so later overloads are ignored
		// and inherited methods are not seen.
		for (Method m : methods) {
			if (m.getName().equals(service.getMethodName())) {
				meta.put("params", getParameters(m));
				meta.put("returns", getReturns(m));
				return true;
			}
		}
		return false;
	}

	private static Field getServiceMapField(Class<?> factory) throws NoSuchFieldException {
		Field serviceMap;
		serviceMap = factory.getDeclaredField("serviceMap");
		serviceMap.setAccessible(true);
		return serviceMap;
	}

	private static Class<?> loadServiceFactory(MicroService service) {
		Class<?> factory;
		String cloudId = service.getCloudId();
		String factoryServiceName;
		// The bos cloud uses the platform factory. Other clouds build
		// kd.<cloudId>.<appId>.servicehelper.ServiceFactory, with appId first mapped through
		// ServiceLookup.
		if ("bos".equals(cloudId)) {
			factoryServiceName = "kd.bos.service.ServiceFactory";
		} else {
			String appId = ServiceLookup.getServiceAppId(service.getAppId());
			factoryServiceName = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
		}
		factory = TypesContainer.getOrRegister(factoryServiceName);
		return factory;
	}

	private static List<Map<String, Object>> getParameters(Method m) {
		int count = m.getParameterCount();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(count);
		Parameter[] parameters = m.getParameters();
		for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
			Parameter p = parameters[i];
			Map<String, Object> item = new TreeMap<String, Object>();
			// Indexes are one-based; reflection gives names like arg0, arg1 unless the class was
			// compiled with parameter names kept.
			item.put("index", i + 1);
			item.put("name", p.getName());
			item.put("label", "参数");
			item.put("data_type", p.getType().getSimpleName());
			list.add(item);
		}
		return list;
	}

	private static List<Map<String, Object>> getReturns(Method m) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
		// Both primitive void and the Void wrapper count as no result and leave the list empty.
		if (m.getReturnType() != Void.class && m.getReturnType() != void.class) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("index", 1);
			item.put("name", "result");
			item.put("label", "结果");
			item.put("data_type", m.getReturnType().getSimpleName());
			list.add(item);
		}
		return list;
	}

	private static Map<String, Object> initServiceMap(String service_name) {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("full_name", service_name);
		// The name is derived from the full name by Hash.mur32, so the same input gives the same
		// name.
		meta.put("name", Hash.mur32(service_name));
		meta.put("type", "SERVICE");
		meta.put("title", "微服务");
		return meta;
	}

	/**
	 * 识别微服务名，微服务最少由3部分组成且不可为空
	 */
	public static MicroService parseService(String service) {
		String fullName = service.substring(service.lastIndexOf('/') + 1);
		String[] args = fullName.split("\\.");
		if (args.length < 3) {
			throw new IllegalArgumentException(
					"微服务参数不正确，//后面应为appId.serviceName.methodName或cloudId.appId.serviceName.methodName的格式!");
		}
		// An @isv marker after position zero selects the ISV form; if it is absent or at position
		// zero, the standard form is used.
		int index = fullName.indexOf("@isv");
		if (index > 0) {
			return invokeIsvService(fullName, index);
		} else {
			return invokeStandardService(args);
		}

	}

	private static MicroService invokeStandardService(String[] args) {
		// Three parts give appId, serviceName and methodName with no cloud. Four or more take the
		// first four as cloudId, appId, serviceName and methodName and ignore any extras.
		if (args.length == 3) {
			return new MicroService(args[0], args[1], args[2], null);
		} else { // 四段式服务名称 cloudId.appId.serviceName.methodName
			return new MicroService(args[0], args[1], args[2], args[3], null);
		}
	}

	private static MicroService invokeIsvService(String fullName, int index) {
		String isv = fullName.substring(0, index + 4);
		String substring = fullName.substring(index + 5);
		String[] parts = substring.split("\\.");
		Assert.isTrue(parts.length >= 3, "自定义服务参数格式至少3个，包含appID, serviceName, method");
		return new MicroService(isv, parts[0], parts[1], parts[2], null);
	}
}
