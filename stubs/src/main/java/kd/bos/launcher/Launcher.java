// Stand-in for the host platform: the launcher that starts the host around ISC (tables, context, MQ, job engine, schedule, open-API gateway) and runs one host action per sub-command.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.HostSettings;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.debug.PredefinedBreakpointManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class Launcher {
	private static final String USAGE = "usage: start | save <entity> <json-file> | op <entity> <operation> <id...> | api <path> <json>"
			+ " | mq <region.queue> <json> | task <class> [key=value...] | list <entity> [fields] [filter]";
	private static final Map<Object, CountDownLatch> CONSUMING = Collections.synchronizedMap(new IdentityHashMap<>());
	private static RequestContext context;

	public static void main(String[] args) throws Exception {
		System.exit(run(args, System.out, System.err));
	}

	/**
	 * Carries out a sub-command and gives its exit code. Any but start is sent to the host running on localhost:iscb.http.port,
	 * which prints its answer; without one it runs here and then waits (at most 10 minutes) for the jobs and event pushes it queued.
	 */
	public static int run(String[] args, PrintStream out, PrintStream err) throws Exception {
		boolean oneShot = args.length > 0 && !args[0].equals("start");
		Integer code = oneShot ? forward(args, out) : null;
		if (code != null) {
			return code;
		}
		long since = System.currentTimeMillis();
		code = execute(args, out, err);
		if (oneShot && context != null) {
			awaitQueued(since, err);
		}
		return code;
	}

	private static int execute(String[] args, PrintStream out, PrintStream err) {
		if (args.length == 0) {
			err.println(USAGE);
			return 2;
		}
		String[] a = Arrays.copyOfRange(args, 1, args.length);
		try {
			boot();
			RequestContextCreator.restoreForMQ(context);
			switch (args[0] + ":" + Math.min(a.length, 3)) {
			case "start:0": start(Integer.parseInt(HostSettings.get("iscb.http.port", "8080"))); Thread.currentThread().join(); break;
			case "save:2": return print(out, save(a[0], JSON.parseObject(new String(Files.readAllBytes(Paths.get(a[1])), StandardCharsets.UTF_8))));
			case "op:3": return print(out, OperationServiceHelper.executeOperate(a[1], a[0], Arrays.copyOfRange(a, 2, a.length), OperateOption.create()));
			case "api:2": return print(out, api(a[0], a[1]));
			case "mq:2": return print(out, mq(a[0], JSON.parse(a[1])));
			case "task:1": case "task:2": case "task:3": return print(out, task(a));
			case "list:1": case "list:2": case "list:3": list(out, a[0], a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null); break;
			default: err.println(USAGE); return 2;
			}
		} catch (Throwable e) {
			e.printStackTrace(err);
			return 1;
		}
		return 0;
	}

	/** Sends the sub-command to the host on localhost:iscb.http.port and prints its answer; null when no host listens there. */
	private static Integer forward(String[] args, PrintStream out) throws Exception {
		String[] a = args.clone();
		if (a[0].equals("save") && a.length == 3) {
			a[2] = Paths.get(a[2]).toAbsolutePath().toString(); // the host reads the file
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSettings.get("iscb.http.port", "8080") + "/launcher").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(JSON.toJSONString(a).getBytes(StandardCharsets.UTF_8));
		} catch (ConnectException e) {
			return null;
		}
		String code = c.getHeaderField("Exit-Code");
		out.print(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8));
		return code == null ? 1 : Integer.parseInt(code);
	}

	/**
	 * Waits until the jobs this process submitted or runs (t_isc_job_inst rows of its server id, changed since it began) and the
	 * host events stored or claimed since then (T_ISCB_CON_EVT_QUE rows in R or P) are done: idle at two checks in a row.
	 */
	private static void awaitQueued(long since, PrintStream err) throws Exception {
		String jobs = "SELECT count(*) FROM t_isc_job_inst WHERE fhost = ? AND fmodified_time >= ? AND fstate IN ('CREATED','READY','RUNNING')";
		String events = "SELECT count(*) FROM t_iscb_con_evt_que WHERE fmodified_time >= ? AND fstate IN ('R','P')";
		long end = since + TimeUnit.MINUTES.toMillis(10), left = 0;
		for (int idle = 0;; Thread.sleep(500)) {
			try (Connection cn = TX.getConnection("ISCB", true)) {
				left = DbUtil.executeCount(cn, jobs, Arrays.asList(StringUtil.trim(NetUtil.getServerId(), 75), new Timestamp(since)),
						Arrays.asList(Types.VARCHAR, Types.TIMESTAMP));
				if (Boolean.TRUE.equals(DbUtil.executeScalar(cn, "SELECT to_regclass('t_iscb_con_evt_que') IS NOT NULL"))) {
					left += DbUtil.executeCount(cn, events, Arrays.asList(since), Arrays.asList(Types.BIGINT));
				}
			}
			idle = left == 0 ? idle + 1 : 0;
			if (idle == 2) {
				return;
			}
			if (left > 0 && System.currentTimeMillis() > end) {
				err.println("still running after 10 minutes: " + left + " jobs and events of this process");
				return;
			}
		}
	}

	/** The host's part before any action: tables from all metadata/*.json, the request context of the settings, ISC's MQ consumers. */
	public static synchronized void boot() {
		if (context != null) {
			return;
		}
		context = new RequestContext();
		RequestContextCreator.restoreForMQ(context);
		EntityMetadataCache.ensureTables();
		insertShippedRows();
		new PredefinedBreakpointManager(); // loading it hands the script library its breakpoint manager and account, before any script compiles
		MQFactory.get(); // its first use registers the consumers of mq-consumers.properties
	}

	/** Saves each row of shipped-rows.json ({entity: [rows as for save]}) whose number no row of its entity has yet. */
	private static void insertShippedRows() {
		try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("shipped-rows.json")) {
			for (Map.Entry<String, Object> e : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)).entrySet()) {
				for (Object row : (JSONArray) e.getValue()) {
					if (!QueryServiceHelper.exists(e.getKey(), new QFilter[] { new QFilter("number", "=", ((JSONObject) row).get("number")) })) {
						save(e.getKey(), (JSONObject) row);
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the job engine, the host's schedule and the open-API gateway on localhost:port; Ctrl-C stops the gateway. */
	public static HttpServer start(int port) throws Exception {
		boot();
		JobEngine.start();
		kd.isc.iscb.platform.core.dc.mq.MessageConsumer.init(); // attaches the enabled isc_mq_subscriber rows
		for (Map<String, Object> t : kd.isc.iscb.platform.core.task.ScheduleManager.getTaskInfos()) {
			System.out.println("engine: " + t);
		}
		ServiceFactory.getService(ScheduleManager.class).start();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/kapi/", ex -> {
			byte[] body = readAll(ex.getRequestBody());
			String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
			byte[] out = JSON.toJSONString(api(uri, new String(body, StandardCharsets.UTF_8)), SerializerFeature.WriteMapNullValue)
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		http.createContext("/launcher", ex -> { // the other sub-commands, sent by run() of another process
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(buf, true, "UTF-8");
			int code = execute(JSON.parseArray(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).toArray(new String[0]), out, out);
			ex.getResponseHeaders().set("Exit-Code", String.valueOf(code));
			ex.sendResponseHeaders(200, buf.size());
			try (OutputStream os = ex.getResponseBody()) {
				os.write(buf.toByteArray());
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(1);
			System.out.println("iscb host stopped");
		}));
		System.out.println("iscb host started: open API on http://localhost:" + http.getAddress().getPort() + "/kapi/ (Ctrl-C stops)");
		return http;
	}

	/** One gateway call: /kapi/app/iscb/<name>[?query] (open_apiservice plug-in) or /kapi/v2/iscb/route/<name> (openapi_customapi controller). */
	public static ApiResult api(String uri, String json) {
		RequestContextCreator.restoreForMQ(context);
		try {
			URI u = new URI(uri);
			String path = u.getPath(), url = path.startsWith("/kapi/") ? path.substring(5) : path;
			Map<String, String> query = new LinkedHashMap<>();
			for (String kv : u.getRawQuery() == null ? new String[0] : u.getRawQuery().split("&")) {
				int i = kv.indexOf('=');
				query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			Map<String, Object> data = json == null || json.trim().isEmpty() ? new HashMap<>() : JSON.parseObject(json);
			if (url.startsWith("/app/")) {
				DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id,plugin", new QFilter[] { new QFilter("urlformat", "=", url) });
				if (svc == null) {
					return ApiResult.fail("no open API " + url);
				}
				for (Object p : JSON.parseArray(svc.getString("plugin"))) {
					JSONObject plugin = (JSONObject) p;
					if (plugin.getBooleanValue("Enabled")) {
						IBillWebApiPlugin api = (IBillWebApiPlugin) Class.forName(plugin.getString("ClassName")).newInstance();
						return api.doCustomService(new WebApiContext(path, new HashMap<String, Object>(query), data));
					}
				}
				return ApiResult.fail("open API " + url + " has no enabled plug-in");
			}
			DynamicObject svc = BusinessDataServiceHelper.loadSingle("openapi_customapi", "id,number,classname,methodname",
					new QFilter[] { new QFilter("urlformat", "=", url) });
			if (svc == null) {
				return ApiResult.fail("no open API " + url);
			}
			Class<?> c = Class.forName(svc.getString("classname"));
			Method m = null;
			for (Method x : c.getMethods()) {
				m = x.getName().equals(svc.getString("methodname")) && x.getParameterCount() == 1 ? x : m;
			}
			ServiceApiContext.setRequest(new OpenApiRequest<Object>(path, query, new ServiceApiData(svc.getString("number")), data));
			try {
				CustomApiResult<?> r = (CustomApiResult<?>) m.invoke(c.newInstance(), data);
				ApiResult a = r.getStatus() ? ApiResult.success(r.getData()) : ApiResult.fail(r.getMessage());
				a.setErrorCode(r.getErrorCode());
				a.setMessage(r.getMessage());
				return a;
			} finally {
				ServiceApiContext.setRequest(null);
			}
		} catch (InvocationTargetException e) {
			return ApiResult.ex(e.getCause());
		} catch (Exception e) {
			return ApiResult.ex(e);
		}
	}

	/** Saves a record (JSON of field values; entries as arrays of rows; mref fields as arrays of ids) through the save operation. */
	public static OperationResult save(String entity, Map<String, Object> json) {
		Object id = json.get("id");
		DynamicObject o = id != null && QueryServiceHelper.exists(entity, id) ? BusinessDataServiceHelper.loadSingle(id, entity)
				: BusinessDataServiceHelper.newDynamicObject(entity);
		fill(o, json);
		return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create());
	}

	private static void fill(DynamicObject o, Map<String, Object> json) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			IDataEntityProperty p = o.getDataEntityType().getProperties().get(e.getKey());
			if (p instanceof EntryProp || p instanceof MulBasedataProp) {
				o.getDynamicObjectCollection(e.getKey()).clear();
				for (Object row : (JSONArray) e.getValue()) {
					DynamicObject r = o.getDynamicObjectCollection(e.getKey()).addNew();
					if (p instanceof EntryProp) {
						fill(r, (JSONObject) row);
					} else {
						r.set("fbasedataid", row);
					}
				}
			} else {
				o.set(e.getKey(), e.getValue());
			}
		}
	}

	/** Publishes a message to an MQ queue and waits until its registered consumer has handled it. */
	public static String mq(String queue, Object message) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("mq-consumers.properties")) {
			p.load(in);
		}
		if (p.getProperty(queue) == null) {
			throw new IllegalArgumentException("no consumer registered for queue " + queue);
		}
		MessageConsumer c = (MessageConsumer) Class.forName(p.getProperty(queue).trim()).newInstance();
		CountDownLatch done = new CountDownLatch(1);
		CONSUMING.put(message, done); // by identity: mq runs of the same queue may overlap in the host
		MQFactory.register(queue, (m, id, resend, acker) -> {
			try {
				c.onMessage(m, id, resend, acker);
			} finally {
				CountDownLatch l = CONSUMING.remove(m);
				if (l != null) {
					l.countDown();
				}
			}
		});
		int dot = queue.indexOf('.');
		MQFactory.get().createSimplePublisher(queue.substring(0, dot), queue.substring(dot + 1)).publish(message);
		done.await(10, TimeUnit.MINUTES);
		return "consumed by " + c.getClass().getName();
	}

	/** Runs a schedule task now with the parameters key=value. */
	public static String task(String[] a) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 1; i < a.length; i++) {
			int eq = a[i].indexOf('=');
			params.put(a[i].substring(0, eq), a[i].substring(eq + 1));
		}
		ScheduleManager.runTask(a[0], context, params);
		return "done " + a[0];
	}

	/** Prints the rows (JSON) of the given fields (default: every plain field) matching the filter (SQL over field names). */
	public static void list(PrintStream out, String entity, String fields, String filter) {
		if (fields == null || fields.trim().isEmpty()) {
			DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
			List<String> names = new ArrayList<>();
			for (IDataEntityProperty p : t.getProperties()) {
				if (p instanceof FieldProp) {
					names.add(p.getName());
				}
			}
			fields = String.join(",", names);
		}
		QFilter[] f = filter == null || filter.trim().isEmpty() ? null : new QFilter[] { QFilter.of(filter) };
		for (DynamicObject r : QueryServiceHelper.query(entity, fields, f, "id")) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String n : fields.split(",")) {
				row.put(n.trim(), r.get(n.trim()));
			}
			out.println(JSON.toJSONString(row, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
		}
	}

	private static int print(PrintStream out, Object r) {
		if (r instanceof OperationResult) {
			OperationResult o = (OperationResult) r;
			out.println(o.isSuccess() ? o.getSuccessPkIds().isEmpty() ? "no records" : o.getSuccessPkIds().stream().map(String::valueOf).collect(Collectors.joining(" ")) : "failed: " + o.getMessage());
			for (IOperateInfo e : o.getAllErrorOrValidateInfo()) {
				out.println("  " + e.getPkValue() + ": " + e.getMessage());
			}
			return o.isSuccess() ? 0 : 1;
		}
		out.println(r instanceof String ? r : JSON.toJSONString(r, SerializerFeature.WriteMapNullValue));
		return 0;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
