/*
 * Sends connection-status notices for a link record to platform users and by short message to
 * outside recipients. For each active notification configured on the link, it checks a per-notice
 * last-sent time held in the ISCB_NF app cache. If the link is allowed to send, it renders the
 * notice's template with the link's properties and optional error, sends it, and stamps the cache
 * with the current time. Exceptions in this loop are logged as warnings and not rethrown; enable
 * and disable let callers reset or clear a notice's cached time.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.notice.LinkPropertyEnum;
import kd.isc.iscb.platform.core.constant.LicenseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DblinkMessageUtil {

	/**
	 * Keyed by notification id; each value is that notice's last send time in epoch milliseconds.
	 */
	private static final IAppCache cache = AppCache.get("ISCB_NF");

	/**
	 * Used when a notice has no msg_content; its #{...} placeholders name link properties that
	 * getDataMap puts in the data map.
	 */
	private final static String DEFAULT_CONTENT = "#{name} :#{number}，连接状态：#{state}；服务器IP：#{server_ip}, 端口：#{server_port}, 许可状态#{license_info}。";
	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private final static long HOUR = 60 * 60 * 1000L;

	public static final String ERROR_INFO = "error_info";

	public static final String ERROR_MESSAGE = "error_message";

	private final static Log log = LogFactory.getLog(MessageSender.class);

	private static void checkAndSendMes(DynamicObject dblink, Throwable errorInfo){

		try {

			DynamicObjectCollection noticeIds = getNoticeId(dblink);

			// The try wraps the whole loop, so an exception on one notice skips the remaining
			// notices in this call.
			for (DynamicObject noticeId : noticeIds) {
				String id = noticeId.getString("id");
				DynamicObject notice = BusinessDataServiceHelper.loadSingle(id, "isc_link_notification");
				long lastNoticeTime = D.l(cache.get(id, Long.class));
				if (isAllowedToSend(D.l(lastNoticeTime), dblink)) {
					sendMessage(notice, dblink, errorInfo);
					// The time is stamped only after sendMessage returns, so a failed send leaves
					// the previous time in place.
					updateLastNoticeTime(id);
				}
			}

		}catch (Exception e){
			log.warn("连接通知配置失败" + e);
		}
	}

	public static void checkAndSendMessage(DynamicObject dblink){
		checkAndSendMes(dblink, null);
	}

	public static void checkAndSendMessage(DynamicObject dblink, Throwable errorInfo) {
		checkAndSendMes(dblink, errorInfo);
	}

	private static DynamicObjectCollection getNoticeId(DynamicObject dblink){

		QFilter qFilter = new QFilter("dblink_id", "=", dblink.get("id"));
		// Only notifications whose state is 1 are returned.
		qFilter.and("state", "=", "1");
		return QueryServiceHelper.query("isc_link_notification", "id", new QFilter[]{qFilter});

	}

	/**
	 * 连接通知变成允许
	 * @param noticeId
	 */
	public static void enable(String noticeId){
		// Storing 0 makes the next check for a failing link pass the hourly gate, because now
		// minus 0 exceeds an hour.
		cache.put(noticeId,  0L);
	}

	public static void disable(String noticeId){
		cache.remove(noticeId);
	}

	private static void updateLastNoticeTime(String id) {
		cache.put(id, System.currentTimeMillis());
	}

	/**
	 * 在多长时间内，只允许通知一次，默认1小时
	 * @param lastNoticeTime
	 * @param dblink
	 * @return
	 */
	private static boolean isAllowedToSend(long lastNoticeTime, DynamicObject dblink) {
		String state = dblink.getString("state");
		// An empty state or S always sends, bypassing the limit. Any other state is limited to
		// once per hour per notice: last sent at 10:00, a check at 10:40 is refused and one at
		// 11:00 is allowed. Math.abs also lets a stored time more than an hour in the future
		// through.
		if(CommonUtil.isEmpty(state) || "S".equals(state)){
			return true;
		}
		long now = System.currentTimeMillis();
		return Math.abs(now - lastNoticeTime)>= HOUR;
	}

	/**
	 * 根据连接通知和连接对象，发送消息
	 * @param notice
	 * @param dblink
	 */
	private static void sendMessage(DynamicObject notice, DynamicObject dblink, Throwable errorInfo){

		// Every LinkPropertyEnum name is read from the link, so a template can refer to any of
		// them.
		List<String> properties = getSetProperties();

		String content = getSmartStrContent(notice, dblink, properties, errorInfo);

		String person = notice.getString("person");
		if(!StringUtil.isEmpty(person)){
			// Platform users and outside recipients are handled independently; either, both or
			// neither may receive the same content.
			MessageNoticeUtil.sendCosmicMessage(person, content, notice);
		}

		String outsidePerson = notice.getString("outsideperson");
		if(!StringUtil.isEmpty(outsidePerson)){
			SendMsgUtil.sendShortMesagge(outsidePerson, content);
		}

	}

	private static String getSmartStrContent(DynamicObject notice, DynamicObject dblink, List<String> properties, Throwable err){
		String msg = StringUtils.isEmpty(notice.getString("msg_content")) ? DEFAULT_CONTENT : notice.getString("msg_content");
		// The script is evaluated against data, where msg holds the template and the other keys
		// hold the link properties and error details.
		String scriptStr = "$$(msg)";

		Map<String, Object> data = getDataMap(dblink, properties);
		data.put("msg", msg);
		// Both error entries are always set, including when err is null.
		data.put(ERROR_INFO, StringUtil.toString(err));
		data.put(ERROR_MESSAGE, StringUtil.getCascadeMessage(err));
		Script script = Script.compile(scriptStr);

		return (String)script.eval(data);
	}

	private static Map<String, Object> getDataMap(DynamicObject dynamicObject, List<String> properties){

		Map<String, Object> data = new HashMap<>(properties.size());

		for(String property : properties){

			data.put(property, getProperty(dynamicObject, property));

		}

		return data;
	}

	public static String getProperty(DynamicObject dblink, String propertyName){

		if("creator".equals(propertyName) || "modifier".equals(propertyName)) {

			// User references render as the user's name, or null when unset.
			return getUserName(dblink, propertyName);

		}else if("createtime".equals(propertyName) || "modifytime".equals(propertyName)) {
			return String.valueOf(dblink.getDate(propertyName));
		}else if("state".equals(propertyName)){
			// Only F maps to the abnormal label; any other value, including null, reads as normal.
			return "F".equals(dblink.getString(propertyName)) ? "异常" : "正常";
		}else if("license_info".equals(propertyName)){
			return getLicenseInfo(dblink, propertyName);
		}else if("database_type".equals(propertyName)){
			return getLinkType(dblink, propertyName);
		}else{
			return dblink.getString(propertyName);
		}
	}

	public static String getUserName(DynamicObject dblink, String propertyName){
		DynamicObject user = dblink.getDynamicObject(propertyName);
		if(user != null){
			return user.getString("name");
		}else{
			return null;
		}
	}

	public static String getLinkType(DynamicObject dblink, String propertyName){

		String prop = dblink.getString(propertyName);
		QFilter qFilter = new QFilter("number", "=", prop);

		DynamicObject typeName = BusinessDataServiceHelper
				.loadSingle("isc_connection_type", "name", new QFilter[] { qFilter });

		// Falls back to the raw stored number when no connection type matches it.
		if (typeName != null) {

			return typeName.getString("name");
		}
		return prop;

	}

	public static String getLicenseInfo(DynamicObject dblink, String propertyName){

		String prop = dblink.getString(propertyName);

		for (LicenseType licenseType : LicenseType.values()) {

			// Compares against each constant's string form and returns its description; an
			// unmatched value is returned unchanged.
			if (String.valueOf(licenseType).equals(prop)) {

				return licenseType.getDesc();
			}
		}
		return prop;

	}

	private static List<String> getSetProperties(){

		List<String> properties = new ArrayList<>(LinkPropertyEnum.values().length);
		for( LinkPropertyEnum property : LinkPropertyEnum.values()){
			properties.add(String.valueOf(property));
		}

		return properties;
	}
}
