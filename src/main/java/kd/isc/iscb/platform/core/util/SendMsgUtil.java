/*
 * Fills a message template with values from a data-copy execution record, builds links to that
 * record's form, and sends text messages. getStrContainData scans the template for placeholders.
 * contentRevert turns each placeholder name into text from the record: dates, status descriptions,
 * elapsed time, or failed-log messages, the last supplied by getErrorMessage. sendShortMesagge
 * does not use the template code and takes content that is already built.
 */
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.util.misc.StringUtil;

public class SendMsgUtil {

	private static final String FIELD_MODIFYTIME = "modifytime";
	private static final String FIELD_CREATETIME = "createtime";
	private static final String FIELD_END_TIME = "end_time";
	private static final String FIELD_START_TIME = "start_time";
	private static Log log = LogFactory.getLog(SendMsgUtil.class);

	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	/**
	 * Used when the caller passes an empty format; contentRevert resolves each {name} placeholder.
	 */
	private static final String DEFAULT_CONTENT = "{name}：{number}，执行状态：{state}，总数：{total_count}；其中 成功 {success_count}，失败 {failed_count}， 忽略 {ignored_count}；共执行{execute_count}次，最后一次执行从{start_time} 至 {end_time}，耗时：{total_time}；";
	/**
	 * 时间格式
	 */
	private static final String DATE_FORMAT_STR = "yyyy-MM-dd HH:mm:ss:SSS";

	/**
	 * 获取带有实际数据的字符串
	 * 
	 * @param exe    当前数据复制执行记录对象
	 * @param format 要处理的文本格式
	 * @param start  占位符开始字符
	 * @param end    占位符结束字符
	 * @return
	 */
	public static String getStrContainData(DynamicObject exe, String format, String start, String end,
			boolean isSpecial) {
		if (StringUtils.isEmpty(format)) {
			format = DEFAULT_CONTENT;
		}
		String result = "";
		// isSpecial escapes delimiters that are regex metacharacters so the pattern compiles; with
		// "{" and "}" the regex becomes \{(.*?)\}.
		if (isSpecial) {
			start = "\\" + start;
			end = "\\" + end;
		}
		// The lazy group stops at the first end delimiter, so "{a}x{b}" yields the keys "a" and
		// "b" rather than "a}x{b".
		String regex = start + "(.*?)" + end;
		// 先获取要替换的key，实现匹配正则替换内容
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(format);
		String value = "";
		// The matcher scans the format as it was when compiled, so replacing into format below
		// does not change which keys are found.
		while (matcher.find()) {
			String key = matcher.group(1);
			if (key.contains(start) || key.contains(end)) {
				continue;
			}
			// 根据占位符计算实际值
			value = contentRevert(key, exe);
			// A placeholder whose value is null, such as a missing date, prints as "未填写".
			value = value == null ? "未填写" : value;
			// The replacement is quoted so a "$" or "\" in the value is inserted literally, and
			// every occurrence of the same placeholder is replaced in one pass.
			format = format.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
		}
		// 去除字符串前后的空格
		result = format.trim();
		// Keeps at most the first 2000 characters of the trimmed text.
		if (result.length() > 2000) {
			result = result.substring(0, 2000);
		}
		return result;
	}

	/**
	 * 获取数据复制执行实体的地址
	 * 
	 * @param pkId 数据复制执行实体的id
	 * @return
	 */
	public static String getUrlInfo(String pkId) {
		// The link is the domain context URL followed by the form id and pkId as query parameters,
		// then both again after "#/dform?". For example, pkId 42 ends in
		// "&pkId=42#/dform?formId=isc_data_copy_execution&pkId=42".
		StringBuilder url = new StringBuilder();
		String domain = UrlService.getDomainContextUrl();
		url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=")
				.append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("#/dform?formId=")
				.append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId);
		return url.toString();
	}

	/**
	 * Builds the same link as getUrlInfo and adds "&openStyle=modal" after the fragment's
	 * parameters.
	 */
	public static String getUrlInfoWithModal(String pkId) {
		StringBuilder url = new StringBuilder();
		String domain = UrlService.getDomainContextUrl();
		url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=")
				.append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("#/dform?formId=")
				.append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("&openStyle=modal");
		return url.toString();
	}

	/**
	 * 发送短信
	 * 
	 * @param personInfo
	 * @param content
	 */
	public static void sendShortMesagge(String personInfo, String content) {
		// Empty recipient text sends nothing.
		if (StringUtils.isEmpty(personInfo)) {
			return;
		}
		try {
			ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
			shortMessageInfo.setMessage(content);
			List<String> phones = new ArrayList<>();
			// Recipients are semicolon-separated entries, and the second comma-separated field of
			// each is used as the phone. For example, "a,111;b,222" gives two phones. An entry
			// without a comma throws, and the catch below turns that into a warning.
			String[] persons = personInfo.split(";");
			Arrays.asList(persons).forEach(person -> phones.add(person.split(",")[1]));
			shortMessageInfo.setPhone(phones);
			log.info(String.format("短信服务：发送消息:message:%s,phones:%s", content, phones));
			// The message is replaced with StringUtil.trim(content, 400) just before sending; the
			// log line above still shows the untrimmed content.
			shortMessageInfo.setMessage(StringUtil.trim(content, 400));
			MessageServiceHelper.sendShortMessage(shortMessageInfo);
			// 发送失败，不影响任务执行
			log.info(String.format("[%s-%s]发送短信消息成功", RequestContext.get().getTraceId(), shortMessageInfo.getMessage()));
		} catch (Throwable e) {
			// Any failure, from a malformed recipient entry to a send error, is logged and
			// swallowed so the caller's task continues.
			log.warn("短信服务发送短信失败!", e);
		}
	}

	// 获取错误信息
	private static String getErrorMessage(final Long exeId) {
		// Only log rows in state "F" for this execution are read; the last two load arguments take
		// the first page of two rows.
		QFilter qf = new QFilter("state", "=", "F");
		qf.and(new QFilter("data_copy_execution", "=", exeId));
		DynamicObject[] logs = BusinessDataServiceHelper.load("isc_data_copy_exec_log", "id,message,judgefields",
				new QFilter[] { qf }, null, 0, 2);
		final StringBuilder sb = new StringBuilder();
		int count = 0;
		// Each row becomes "{n}.", then "{源单候选键值 : value}." when judgefields is set, then the
		// message and a newline, numbered from 1.
		for (DynamicObject log : logs) {
			sb.append('{');
			sb.append(count + 1);
			sb.append("}.");
			if (StringUtils.isNotEmpty(log.getString("judgefields"))) {
				sb.append("{源单候选键值 : ");
				sb.append(log.get("judgefields"));
				sb.append("}.");
			}
			sb.append(log.getString("message"));
			sb.append('\n');
			count++;
		}
		return sb.toString();
	}

	/**
	 * Maps a placeholder name to text; any name not handled below is read directly as a string
	 * property of the record.
	 */
	private static String contentRevert(String property, DynamicObject exe) {
		switch (property) {
		case "error_message":
			return getErrorMessage(Long.valueOf(exe.getPkValue().toString()));
		case "state":
			return ExecutionStatus.getDescByStatus(exe.getString(property));
		case FIELD_MODIFYTIME:
		case FIELD_CREATETIME:
		case FIELD_START_TIME:
		case FIELD_END_TIME:
			Date date = exe.getDate(property);
			if (date != null) {
				// Dates use yyyy-MM-dd HH:mm:ss:SSS, with a new formatter built on each call.
				return new SimpleDateFormat(DATE_FORMAT_STR).format(date);
			}
			return null;
		case "total_time":
			// Gives elapsed whole seconds, truncated: a start of 10:00:00.000 and an end of
			// 10:01:30.900 differ by 90900 ms, giving "90秒". If either date is missing, the result
			// is "0" with no unit.
			if ((exe.getDate(FIELD_END_TIME) != null) && exe.getDate(FIELD_START_TIME) != null) {
				return ((exe.getDate(FIELD_END_TIME).getTime() - exe.getDate(FIELD_START_TIME).getTime()) / 1000L) + "秒";
			}
			return "0";
		default:
			return exe.getString(property);
		}
	}

}
