/*
 * Holds the identifying tag of a data file: the source system's connection type, name, server
 * address, data center, export time and user. The loading constructor fills these from the data
 * source's database link and the current request, getTagMap writes them in a fixed order as a
 * file's first line, and suit checks a tag read from a file against this instance's connection
 * type. Types match when equal or when both belong to one registered group of similar systems.
 */
package kd.isc.iscb.platform.core.dc.f.tag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 文件标识类
 */
public class FileTag {

	/**
	 * Each instance has its own formatter, used only for the export time in getTagMap.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 导入数据时文件能适配的系统
	 */
	private static List<Set<String>> SIMILAR_SYSTEM = new ArrayList<>();

	static {
		// Fills the similar-system groups once when the class loads; suit consults them when
		// connection types differ.
		register(SIMILAR_SYSTEM);
	}

	/**
	 * 连接类型编码（必要标识，导入时若不相等则终止导入）
	 */
	private String connection_type;

	/**
	 * 服务器IP或域名
	 */
	private String ip;

	/**
	 * 端口
	 */
	private String port;

	/**
	 * 数据中心
	 */
	private String data_center;

	/**
	 * 系统名称
	 */
	private String sys_name;

	/**
	 * 导出时间
	 */
	private Date export_time;

	/**
	 * 用户
	 */
	private String user;

	public FileTag(Object dataSourceId) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "id,dblink");
		DynamicObject link;
		try {
			// A missing data source fails here too, because dataSource.get is inside the try, and
			// is reported as a missing connection configuration.
			link = BusinessDataServiceHelper.loadSingle(dataSource.get("dblink_id"), "isc_database_link");
		} catch (Exception e) {
			throw new IscBizException("获取系统连接信息失败，请检查导入对象中数据源的连接配置是否存在。", e);
		}

		connection_type = link.getString("database_type");
		ip = link.getString("server_ip");
		port = link.getString("server_port");
		data_center = link.getString("data_center");

		// The display name is looked up by connection type number; without a match, sys_name stays
		// null and appears as null in tags and messages.
		DynamicObject conType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id,name",
				QFilterUtil.builder().put("number", "=", connection_type).build());
		if (conType != null) {
			sys_name = conType.getString("name");
		}
		export_time = new Date();
		user = RequestContext.get().getUserName();
	}

	public FileTag() {
	}

	/**
	 * 判断导入的文件能否适配
	 * 
	 * @param tagJson
	 *            读取到的标识
	 * @return 是否能适配
	 */
	@SuppressWarnings("unchecked")
	public boolean suit(String tagJson) {
		// Parses the JSON text into a map and applies the map check below.
		return suit((Map<String, String>) Json.toObject(tagJson));
	}

	/**
	 * 判断导入的文件能否适配
	 * 
	 * @param map
	 *            读取到的标识
	 * @return 能否适配
	 */
	public boolean suit(Map<String, String> map) {
		// Returns true or throws, never false. Example: a target of "ierp" and a file tag of
		// "self" are unequal but share the registered group, so they match. A null map or null
		// connection_type cannot match and ends in the mismatch error.
		try {
			boolean flag = false;
			// 相等或两边都属于同一套相似系统
			if (map != null && connection_type != null) {
				String number = map.get("连接类型编码");
				if (connection_type.equals(map.get("连接类型编码"))) {
					flag = true;
				} else {
					for (Set<String> sysSet : SIMILAR_SYSTEM) {
						// 如果两个系统都属于一套相似系统
						if (sysSet.contains(connection_type) && sysSet.contains(number)) {
							flag = true;
							break;
						}
					}
				}
			}
			// 不相等时提示
			if (!flag) {
				StringBuilder mes = new StringBuilder();
				if (map != null) {
					mes.append("系统类型不匹配，文件系统类型为：").append(map.get("系统名称")).append('(')
							.append(map.get("连接类型编码")).append(")，目标系统类型为：").append(sys_name).append('(')
							.append(connection_type).append(")；");
				} else {
					mes.append("未找到文件中的系统标识，目标系统类型为：").append(sys_name).append('(').append(connection_type).append(")；");
				}
				// The message quotes the file's system name and type code beside the target's, so
				// the user can see both sides.
				throw new DataFileJobFailException(mes.toString());
			}
			return true;
		} catch (Exception e) {
			// The mismatch is wrapped directly; any other failure while reading the map is
			// reported with the tag content as JSON.
			if (e instanceof DataFileJobFailException) {
				throw DataFileError.DATA_FILE_TAG_NOT_SUIT.wrap(e);
			}
			String errMes = "未找到系统标识，当前标识位置内容为：" + Json.toString(map) + "；目标系统类型为：" + sys_name;
			Exception err = new IscBizException(errMes);
			throw DataFileError.DATA_FILE_TAG_NOT_SUIT.wrap(err);
		}
	}

	/**
	 * 按顺序获得标识的map(LinkedHashMap)
	 * 
	 * @return 标识的map
	 */
	public Map<String, String> getTagMap() {
		// The connection type code key must equal the one suit and JsonFileReader look up;
		// insertion order fixes the field order in the tag line.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("连接类型编码", connection_type);
		map.put("系统名称", sys_name);
		map.put("服务器IP或域名", ip);
		map.put("服务器端口", port);
		map.put("数据中心", data_center);
		map.put("导出时间", dateFormat.format(export_time));
		map.put("用户", user);
		return map;
	}

	/**
	 * Adds one group in which "self" and "ierp" count as the same system for import.
	 */
	private static void register(List<Set<String>> similarSystem) {
		Set<String> set = new HashSet<>();
		set.add("self");
		set.add("ierp");
		similarSystem.add(set);
	}

	public String getConnection_type() {
		return connection_type;
	}

	public void setConnection_type(String connection_type) {
		this.connection_type = connection_type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getData_center() {
		return data_center;
	}

	public void setData_center(String data_center) {
		this.data_center = data_center;
	}

	public String getSys_name() {
		return sys_name;
	}

	public void setSys_name(String sys_name) {
		this.sys_name = sys_name;
	}

	public Date getExport_time() {
		return export_time;
	}

	public void setExport_time(Date export_time) {
		this.export_time = export_time;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
