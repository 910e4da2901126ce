/*
 * Reads, caches, compares, uploads and deletes the attachments of business bills, covering both
 * attachment-panel rows in bos_attachment and attachment-type fields held on the bill itself.
 * Panel keys and attachment field names are read from form and entity metadata once per account
 * and entity, then kept in two static maps that every caller shares. The listing methods turn each
 * attachment into a flat map of src* keys. deleteAttachments groups those maps by type and key,
 * sending PANEL entries to row deletion and FIELD entries to the field service. Uploads go to the
 * attachment file service and are recorded in isc_attachment_temp, while change checks compare an
 * MD5 of stored content with a given code.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class AttachmentUtil {
	private static final String ENTITY_ISC_ATTACHMENT_TEMP = "isc_attachment_temp";
	private static final String ENTITY_BOS_ATTACHMENT = "bos_attachment";
	private static final String MD5 = "MD5";
	private static Log logger = LogFactory.getLog(AttachmentUtil.class);
	/**
	 * Panel control keys, keyed first by the current account id and then by entity number. Filled
	 * lazily by initAttachmentPanelFields and not refreshed by any code here, so metadata changes
	 * made after the first call are not picked up.
	 */
	private static final Map<String, Map<String, List<String>>> attachmentPanelKeys = new ConcurrentHashMap<>();
	/**
	 * Names of AttachmentProp properties, using the same account-then-entity layout as
	 * attachmentPanelKeys. Filled by initAttachmentFields.
	 */
	private static final Map<String, Map<String, List<String>>> attachmentFields = new ConcurrentHashMap<>();
	/**
	 * Temp files go under the JVM user's home directory in an "attachments" subfolder.
	 */
	private static final String BASE_DIR = System.getProperty("user.home") + File.separator + "attachments";

	private AttachmentUtil() {
	}

	/**
	 * Fills the panel cache first so the nested get finds an entry. The cached list itself is
	 * returned rather than a copy, so callers must not modify it.
	 */
	public static List<String> getAttachmentPanelKeys(String entity) {
		initAttachmentPanelFields(entity);
		return attachmentPanelKeys.get(RequestContext.get().getAccountId()).get(entity);
	}

	/**
	 * 初始化附件元数据信息<br>
	 * 初始化数据：
	 * <ul>
	 * <li>单据业务实体上附件面板标识</li>
	 * <li>单据业务实体上字段类型为附件类型的字段标识</li>
	 * </ul>
	 *
	 * @param entity 实体编码
	 */
	public static void initAttachmentsMetaInfo(String entity) {
		Assert.notNull(entity, "实体编码为空，无法获取附件元数据信息!");
		initAttachmentPanelFields(entity);
		initAttachmentFields(entity);
	}

	/**
	 * 获取单据上所有的（面板、字段）附件信息列表<br>
	 * <p>
	 * <p>
	 * 面板附件对应 {@link #getAttachmentPanelList(String, Object, String)}
	 * <p>
	 * 字段附件对应 {@link #getAttachmentFieldList(String, Object, String)}
	 * </p>
	 *
	 * @param entity 实体编码
	 * @param id     主键
	 * @return 附件信息列表，如下结构：[{ srcAttachId:源附件ID, name:附件名称(不含扩展名), type:附件类型,
	 * bytes:附件大小, desc:附件描述, srcUrl:源附件路径, srcAttachType:PANEL/FIELD,
	 * srcAttachKey:面板或字段标识, srcEntity:实体编码 }]
	 */
	public static List<Map<String, Object>> getAttachmentList(String entity, Object id) {
		// Both caches must be filled before the loops, because each loop reads the cache for the
		// current account without a null check.
		initAttachmentsMetaInfo(entity);
		List<Map<String, Object>> attachments = new ArrayList<>();
		// Panel keys come first, so the result lists every panel attachment ahead of every field
		// attachment.
		for (String key : attachmentPanelKeys.get(RequestContext.get().getAccountId()).get(entity)) {
			attachments.addAll(getAttachmentPanelList(entity, id, key));
		}

		for (String field : attachmentFields.get(RequestContext.get().getAccountId()).get(entity)) {
			attachments.addAll(getAttachmentFieldList(entity, id, field));
		}
		return attachments;
	}

	/**
	 * 获取单据上面板的附件信息列表<br>
	 * <p>
	 * 附件信息map，包括：{srcAttachId:xxx, name:xxx, type:xxx, bytes:xxx,
	 * desc:xxx, srcUrl:xxx, number:xxx, srcBillId:xxx,
	 * srcAttachType:PANEL, srcEntity:xxx, srcAttachKey:xxx},
	 * srcAttachId为在bos_attachment.id字段
	 * </p>
	 *
	 * @param entity 实体编码
	 * @param id     主键
	 * @param key    附件面板控件标识
	 * @return 附件信息列表
	 */
	public static List<Map<String, Object>> getAttachmentPanelList(String entity, Object id, String key) {
		List<Map<String, Object>> fileInfos = new ArrayList<>();
		ORM orm = ORM.create();
		// Panel rows are matched on bill type, bill id as a string and panel key together, so
		// attachments of other panels on the same bill are excluded.
		QFilter[] filters = {
				new QFilter("FBillType", "=", entity),
				new QFilter("FInterID", "=", D.s(id)),
				new QFilter("fattachmentpanel", "=", key)
		};
		DynamicObjectCollection dynColl = orm.query(ENTITY_BOS_ATTACHMENT, filters);
		// Returns an immutable empty list when there are no rows, so callers must copy it before
		// adding to it.
		if (CollectionUtils.isEmpty(dynColl)) return Collections.emptyList();
		for (DynamicObject attachment : dynColl) {
			Map<String, Object> temp = new HashMap<>();
			temp.put("srcAttachId", attachment.get("id"));
			// Strips the extension from the stored name. String.replace removes every occurrence,
			// so "report.pdf" with extension "pdf" becomes "report".
			temp.put("name", attachment.getString("fattachmentname").replace("." + attachment.get("fextname"), ""));
			temp.put("type", attachment.get("fextname"));
			temp.put("bytes", attachment.get("fattachmentsize"));
			temp.put("desc", attachment.get("fdescription"));
			temp.put("srcUrl", attachment.get("ffileid"));
			temp.put("number", attachment.get("fnumber"));
			temp.put("srcBillId", attachment.get("finterid"));
			temp.put("srcAttachType", "PANEL");
			temp.put("srcEntity", entity);
			temp.put("srcAttachKey", key);
			fileInfos.add(temp);
		}
		return fileInfos;
	}

	/**
	 * 初始化单据业务实体上包含的附件面板标识<br>
	 * <p>
	 * <p>
	 * 附件列表类型的标识包含于：{@link #attachmentPanelKeys}
	 * </p>
	 *
	 * @param entity 实体编码
	 */
	public static void initAttachmentPanelFields(String entity) {
		// The inner map is created on first use for each account, so different accounts never
		// share entity entries.
		Map<String, List<String>> panelFields = attachmentPanelKeys
				.computeIfAbsent(RequestContext.get().getAccountId(), k -> new ConcurrentHashMap<>());
		// Metadata is read only when this entity has no entry yet. An entity with no panels is
		// still cached, as an empty list.
		if (!panelFields.containsKey(entity)) {
			List<String> keys = new ArrayList<>();
			// Resolves the form id from the entity number and reads its runtime form metadata.
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
					MetadataDao.getIdByNumber(entity, MetaCategory.Form), MetaCategory.Form);
			List<ControlAp<?>> items = formMeta.getItems();
			for (ControlAp<?> item : items) {
				// Only controls of type AttachmentPanelAp count as panels. Every other control on
				// the form is ignored.
				if (item instanceof AttachmentPanelAp) keys.add(item.getKey());
			}
			panelFields.put(entity, keys);
		}
	}

	/**
	 * 获取单据上字段的附件信息列表<br>
	 *
	 * @param entity 实体编码
	 * @param id     主键
	 * @param field  附件类型字段标识
	 * @return 结构：[{ srcAttachId:源附件ID, srcUId:源附件内部UID, name:附件名称(不含扩展名),
	 * type:附件类型, bytes:附件大小, desc:附件描述, srcUrl:源附件路径, srcAttachType:FIELD,
	 * srcAttachKey:字段标识, srcEntity:实体编码, srcBindingTable:绑定表 }]
	 */
	public static List<Map<String, Object>> getAttachmentFieldList(String entity, Object id, String field) {
		// Loads the full bill to read the attachment field's collection. Each row of that
		// collection is a relation to one attachment record.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
		DynamicObjectCollection attCollection = bill.getDynamicObjectCollection(field);
		List<Map<String, Object>> result = new ArrayList<>(attCollection.size());
		for (DynamicObject relation : attCollection) {
			// The relation's fbasedataid holds the attachment record, and the returned map is
			// built from it.
			DynamicObject attDetail = (DynamicObject) relation.get("fbasedataid");
			Map<String, Object> temp = new HashMap<>();
			temp.put("srcAttachId", attDetail.get("id"));
			temp.put("srcUId", attDetail.get("uid"));
			// Strips the extension the same way as the panel listing, for example "a.png" with
			// type "png" becomes "a".
			temp.put("name", attDetail.getString("name").replace("." + attDetail.getString("type"), ""));
			temp.put("type", attDetail.getString("type"));
			// The size is converted with D.i, so bytes holds an int here, while the panel listing
			// stores the raw fattachmentsize value.
			temp.put("bytes", D.i(attDetail.get("size")));
			temp.put("desc", attDetail.getString("description"));
			temp.put("srcUrl", attDetail.getString("url"));
			temp.put("srcAttachType", "FIELD");
			temp.put("srcAttachKey", field);
			temp.put("srcEntity", entity);
			// The alias of the collection's table is kept so deleteAttachments can pass it to
			// AttachmentFieldServiceHelper.removeAttachments.
			temp.put("srcBindingTable", attCollection.getDynamicObjectType().getAlias());
			result.add(temp);
		}
		return result;
	}

	/**
	 * 初始化实体上所有附件类型字段<br>
	 * <p>
	 * 所有附件类型字段存放进{@link #attachmentFields}
	 * </p>
	 *
	 * @param entity 实体编码
	 */
	private static void initAttachmentFields(String entity) {
		// Same per-account lazy caching as initAttachmentPanelFields, but it is driven by entity
		// metadata rather than form metadata.
		Map<String, List<String>> attachFields = attachmentFields
				.computeIfAbsent(RequestContext.get().getAccountId(), k -> new ConcurrentHashMap<>());
		if (!attachFields.containsKey(entity)) {
			List<String> fields = new ArrayList<>();

			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
			for (IDataEntityProperty property : entityType.getProperties()) {
				// Only properties returned by getProperties on the main entity type are checked,
				// and each one that is an AttachmentProp is kept by name.
				if (property instanceof AttachmentProp)
					fields.add(property.getName());
			}
			attachFields.put(entity, fields);
		}
	}

	/**
	 * 判断附件是否改变，根据<ul>
	 * <li>附件id</li>
	 * <li>md5编码</li>
	 * </ul>
	 *
	 * @param attachment 附件集合
	 * @param md5Code    md5存储值
	 * @return attach附件id有效且md5编码与存入值一致则是false
	 */
	public static boolean isAttachmentChanged(Map<String, Object> attachment, String md5Code) {
		// The id to check is read from checkFileId. A missing id or a null md5Code makes the
		// method report a change straight away.
		String checkFileId = D.s(attachment.get("checkFileId"));
		if (checkFileId != null && md5Code != null) {
			// bd_attachment is tried first and gives the file path from url. bos_attachment is
			// tried only when no bd_attachment row matches.
			DynamicObject bd = BusinessDataServiceHelper.loadSingle("bd_attachment", "id, url",
					new QFilter[] {new QFilter("id", "=", D.l(checkFileId))});
			if (bd != null) return isAttachmentChanged(bd.getString("url"), md5Code);

			DynamicObject bos = BusinessDataServiceHelper.loadSingle("bos_attachment", "id, ffileid",
					new QFilter[] {new QFilter("id", "=", D.l(checkFileId))});
			if (bos != null) return isAttachmentChanged(bos.getString("ffileid"), md5Code);

			// An id found in neither entity counts as changed.
			return true;
		} else {
			return true;
		}
	}

	/**
	 * md5是否一致<br>
	 *
	 * @param url    文件存放路径
	 * @param md5Code md5编码
	 * @return true不一致，false一致
	 */
	private static boolean isAttachmentChanged(String url, String md5Code) {
		// Starts as true so that a failing exists call, which is only logged, still leads to the
		// content being read and compared.
		boolean exists = true;
		try {
			exists = FileServiceFactory.getAttachmentFileService().exists(url);
		} catch (Exception e) {
			logger.warn("附件服务器exists方法访问异常，请检查附件服务器是否正确更新.", e);
		}
		if (exists) {
			String fileCode = getAttachmentMd5Code(url);
			Charset utf8 = StandardCharsets.UTF_8;
			// Reports a change when the computed digest differs from md5Code, and also when it
			// equals this fixed digest constant, even if md5Code holds the same value.
			return !MessageDigest.isEqual(fileCode.getBytes(utf8), md5Code.getBytes(utf8))
					|| MessageDigest.isEqual(fileCode.getBytes(utf8),
					"1d193b9064bb17abe3052b353aee13a0".getBytes(utf8));
		} else {
			// A file the service reports as absent is always treated as changed.
			return true;
		}
	}

	/**
	 * 获取附件文件的md5编码<br>
	 * 使用文件服务器工厂类接口，读取附件
	 *
	 * @param url 附件路径url
	 * @return 文件内容md5的十六进制编码
	 */
	public static String getAttachmentMd5Code(String url) {
		// A new MessageDigest is created on each call, because instances keep state and are not
		// shared between threads.
		MessageDigest md5 = getMd5Instance();
		byte[] buffer = new byte[8192];
		int length;
		InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
		try {
			// Reads in 8192-byte blocks and feeds only the bytes actually read into the digest, so
			// a short last block is not padded.
			while ((length = in.read(buffer)) != -1) {
				md5.update(buffer, 0, length);
			}
			return Hex.encode(md5.digest());
		} catch (IOException e) {
			// Read failures are rethrown as a wrapped INPUT_READER_FAILURE. The finally block
			// still closes the stream.
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		} finally {
			DbUtil.close(in);
		}
	}

	/**
	 * 获取MD5实例
	 *
	 * @return MD5实例对象
	 */
	private static MessageDigest getMd5Instance() {
		try {
			// MD5 support is required of every Java platform, so the catch branch only turns the
			// checked exception into a CommonError.
			return MessageDigest.getInstance(MD5);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
		}
	}

	/**
	 * Returns a path under BASE_DIR with a random name and creates any missing parent directories.
	 * The file itself is not created here.
	 */
	public static File createTempFile(String type) {
		FileUtil.checkFilePath(BASE_DIR);
		final File file = new File(BASE_DIR, getChild(type));
		final File dir = file.getParentFile();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IscBizException("无法创建临时文件夹：" + dir);
			}
		}
		return file;
	}

	/**
	 * Builds the file name as a UUID with its dashes removed (32 hex characters), a dot, and the
	 * given type, for example "<32 hex chars>.txt" for type "txt".
	 */
	private static String getChild(String type) {
		StringBuilder sb = new StringBuilder();
		sb.append(UUID.randomUUID().toString().replaceAll("-", "")).append('.').append(type);
		return sb.toString();
	}

	/**
	 * 保存附件至文件服务器上<br>
	 * 根据附件的输入流对象
	 *
	 * @param input    附件输入流对象
	 * @param attachId 附件ID
	 * @param tempName 临时名称
	 * @param length   长度
	 */
	public static void saveTempToFileServer(InputStream input, long attachId,
											Map<String, Object> attachment, String tempName, long length) {
		// The attachment map must supply name, type, tarEntity and desc. tarEntity is the form
		// number used to resolve the app.
		String name = D.s(attachment.get("name"));
		String type = D.s(attachment.get("type"));
		// Appends the type only when the name lacks it. "a.pdf" with type "pdf" stays "a.pdf",
		// while "a" becomes "a.pdf".
		String fileName = (type != null && name.endsWith("." + type)) ? name : name + "." + type;
		String entity = D.s(attachment.get("tarEntity"));
		String desc = D.s(attachment.get("desc"));

		// A fresh long id goes into the storage path, so two uploads with the same file name get
		// different paths.
		long randId = IDService.get().genLongId();
		// The form number is mapped to an app id, and that id is mapped to the app number used in
		// the storage path.
		String appId = BizAppServiceHelp.getAppNumByAppId(
				BizAppServiceHelp.getAppIdByFormNum(entity));
		String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), appId, entity, randId, FileUtil.replaceSpeChar(fileName));
		FileItem fileItem = new FileItem(fileName, path, input);
		// Asks the file service to create a new file instead of failing when the path already
		// exists.
		fileItem.setCreateNewFileWhenExists(true);
		// The URL returned by the upload, not the computed path, is what gets stored in the temp
		// record.
		String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);
		saveTempAttachmentDetail(attachId, fileName, type, tempName, length, url, desc);
	}

	/**
	 * 保存附件信息至temp表中<br>
	 * 附件存储路径、附件名称、附件类型、大小、描述、业务状态等
	 *
	 * @param attachId 附件ID
	 * @param fileName 文件名称
	 * @param type     文件类型
	 * @param tempName 临时文件名称
	 * @param length   长度
	 * @param url      存储url
	 * @param desc     描述
	 */
	public static void saveTempAttachmentDetail(long attachId, String fileName, String type, String tempName,
												long length, String url, String desc) {
		DynamicObject object;
		// Inserts a new temp record when attachId is absent and otherwise loads and overwrites the
		// existing one, so repeated saves keep a single row per id.
		if (!QueryServiceHelper.exists(ENTITY_ISC_ATTACHMENT_TEMP, attachId)) {
			object = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_ATTACHMENT_TEMP);
		} else {
			object = BusinessDataServiceHelper.loadSingle(attachId, ENTITY_ISC_ATTACHMENT_TEMP);
		}
		object.set("id", attachId);
		object.set("name", fileName);
		object.set("type", type);
		object.set("url", url);
		object.set("bytes", length);
		object.set("desc", desc);
		// Each save resets state to "S" and createtime to the current time, including saves that
		// update an existing row.
		object.set("state", "S");
		object.set("createtime", D.t(new Date()));
		object.set("temp_name", tempName);
		SaveServiceHelper.save(new DynamicObject[] {object});
	}

	/**
	 * 绑定附件，将附件绑定到指定实体上<br>
	 * 附件与单据绑定关系的判定标识根据单据上附件面板，即可唯一判断
	 *
	 * @param entity 实体编码
	 * @param data   单据附件信息
	 * @param id     单据主键id
	 */
	public static void bindingAttachment(String entity, Map<String, Object> data, Object id) {
		// Only attachment panels are bound here. Attachment fields in data are not handled.
		List<String> keys = getAttachmentPanelKeys(entity);
		for (String key : keys) {
			Object o = data.get(key);
			if (o == null) {
				continue;
			}
			List<Map<String, Object>> attachments;
			// A list value is assumed to contain maps, and each map's id entry is taken as the
			// attachment primary key.
			if (o instanceof List) {
				attachments = (List<Map<String, Object>>) o;
			} else if (o instanceof Map) {
				Object pk = ((Map<String, Object>) o).get("id");
				// A single map without an id is skipped rather than rejected.
				if (pk == null) continue;
				attachments = Collections.singletonList((Map<String, Object>) o);
			} else {
				// Values that are neither a List nor a Map stop the whole binding with an
				// IscBizException, so panels after this key are not processed.
				throw new IscBizException("附件详细信息应为列表类型，当前类型为" + o.getClass().getSimpleName());
			}

			// Null ids are kept in the list, because only the single-map branch checks for a
			// missing id.
			List<Object> pks = attachments.stream().map(k -> k.get("id")).collect(Collectors.toList());
			// The bill is reloaded for each panel key, so each bind works on a fresh copy.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
			Attachment attach = new AttachmentPanel(entity, key);
			attach.bind(bill, pks);
		}
	}

	/**
	 * 根据 type + key 将attachList分类
	 */
	private static Map<Pair<String, String>, List<Map<String, Object>>> classifyAttachments(List<Map<String, Object>> attachList) {
		// Entries sharing the same srcAttachType and srcAttachKey end up in the same list, for
		// example all PANEL entries of one panel.
		Map<Pair<String, String>, List<Map<String, Object>>> classifiedMap = new HashMap<>();
		for (Map<String, Object> attach : attachList) {
			String type = D.s(attach.get("srcAttachType"));
			String key = D.s(attach.get("srcAttachKey"));
			// A missing key aborts the whole grouping. A missing type is allowed and gives a pair
			// with a null first element.
			if (key != null) {
				List<Map<String, Object>> list = classifiedMap.computeIfAbsent(new Pair<>(type, key), k -> new ArrayList<>());
				list.add(attach);
			} else {
				throw new IllegalArgumentException("根据type={" + type + "}无法确定是面板附件还是字段附件.");
			}
		}
		return classifiedMap;
	}

	/**
	 * 根据entity和attachmentList,区分字段&面板删除指定的附件
	 */
	public static void deleteAttachments(String entity, Object pk, List<Map<String, Object>> attachmentList) {
		// A null list means delete everything: every panel and field attachment currently on the
		// bill is loaded first.
		if (attachmentList == null) {
			attachmentList = AttachmentUtil.getAttachmentList(entity, pk);
		}

		// Grouping happens before any deletion, so a single entry without a key stops the call
		// before anything is deleted.
		Map<Pair<String, String>, List<Map<String, Object>>> pairListMap = AttachmentUtil.classifyAttachments(attachmentList);
		for (Map.Entry<Pair<String, String>, List<Map<String, Object>>> entry : pairListMap.entrySet()) {
			Pair<String, String> pair = entry.getKey();
			String type = pair.getA();
			List<Map<String, Object>> attachments = entry.getValue();
			// Groups whose type is neither PANEL nor FIELD are skipped without any deletion or log
			// entry.
			if ("PANEL".equals(type)) {
				int i = AttachmentUtil.deletePanelAttachments(attachments);
				logger.info(String.format("删除单据%s[%s]附件面板附件共%d个.", entity, pk.toString(), i));
			} else if ("FIELD".equals(type)) {
				for (Map<String, Object> attachment : attachments) {
					// Each field attachment is removed through the field service, using the
					// binding table recorded by getAttachmentFieldList.
					String table = D.s(attachment.get("srcBindingTable"));
					AttachmentFieldServiceHelper.removeAttachments(entity, table, attachment);
				}
				logger.info(String.format("删除单据%s[%s]附件字段附件共%d个.", entity, pk.toString(), attachments.size()));
			}
		}
	}

	/**
	 * 删除面板上附件<br>
	 *
	 * @param attachments 附件信息
	 * @return 删除面板上附件个数
	 */
	public static int deletePanelAttachments(List<Map<String, Object>> attachments) {
		// Deletes bos_attachment rows one at a time by srcAttachId and adds up the deleted counts,
		// so ids that no longer exist add zero.
		int count = 0;
		for (Map<String, Object> attachment : attachments) {
			long attachId = D.l(attachment.get("srcAttachId"));
			count += DeleteServiceHelper.delete(ENTITY_BOS_ATTACHMENT,
					new QFilter[] {new QFilter("id", "=", D.l(attachId))});
		}
		return count;
	}

	/**
	 * 删除面板上附件<br>
	 *
	 * @param entity      实体编码
	 * @param pk          单据主键
	 * @param attachments 附件
	 */
	public static void deletePanelAttachments(String entity, String pk, Map<String, Object> attachments) {
		// Only the map's keys are used, as bos_attachment primary keys. Its values are ignored.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_BOS_ATTACHMENT),
				attachments.keySet().toArray());
		// The logged count is the number of keys passed in, not the number of rows actually
		// deleted.
		logger.info(String.format("删除单据%s[%s]附件面板上附件共%d个.", entity, pk, attachments.size()));
	}
}
