/*
 * Static helpers for a remote attachment form: list a bill's attachments, download one chunk at a
 * time, detect content changes by MD5, and bind uploaded files to a bill. List queries call
 * ExecuteBillQuery on BOS_Attachment filtered by FInterID, and rows come back as positional lists
 * in FieldKeys order. Download and bind replies are judged by Result.ResponseStatus.IsSuccess.
 * Binding first reads the bill's current attachment rows, then updates the ones matching incoming
 * file ids and adds rows for new ones. It blanks every other row, so afterwards the bill carries
 * exactly the incoming list.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudAttachmentUtil {
	
	private static final Log log = LogFactory.getLog(K3CloudAttachmentUtil.class);
	
	private static final String MD5 = "MD5";
	public static final String ENTITY_ISC_ATTACHMENT_TEMP = "isc_attachment_temp";

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getAttachmentList(K3CloudProxyContext ctx, Object billId) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";

		String fieldKeys = "FFileId,FAttachmentName,FExtName,FAttachmentSize,FAttachmentDes";

		// 星空封装入参
		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("FormId", "BOS_Attachment");
		param.put("FieldKeys", fieldKeys);
		// Single quotes are doubled so the id stays inside the filter literal, e.g. a'b becomes
		// 'a''b'.
		param.put("FilterString", "FInterID = '" + String.valueOf(billId).replace("'", "''") + "'");
		List<Object> params = Collections.singletonList(param);

		// 调用星空接口
		Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
				CookieCache.get(ctx.getConfig()));

		CheckResult checkResult = new CheckResult(ctx, params, url);
		List<List<Object>> attachments = (List) checkResult.check(response);

		return getFileInfos(billId, attachments);
	}

	public static List<Map<String, Object>> getFileInfos(Object billId, List<List<Object>> attachments) {
		// A null or empty result yields an empty immutable list.
		if (ObjectUtils.isEmpty(attachments))
			return Collections.emptyList();
		List<Map<String, Object>> fileInfos = new ArrayList<>(attachments.size());
		for (List<Object> attachment : attachments) {
			Map<String, Object> fileInfo = getFileInfo(billId, attachment);
			fileInfos.add(fileInfo);
		}
		return fileInfos;
	}

	private static Map<String, Object> getFileInfo(Object billId, List<Object> attachment) {
		Map<String, Object> fileInfo = new HashMap<>(12);
		fileInfo.put("srcBillId", billId);

		// 附件的fileId
		fileInfo.put("srcAttachId", attachment.get(0));
		String fileName = D.s(attachment.get(1));
		// Only the text after the last dot is dropped, e.g. "report.v2.pdf" gives "report.v2". A
		// name without a dot is kept whole.
		if (null != fileName) {
			int dot = fileName.lastIndexOf('.');
			if (dot >= 0) {
				fileName = fileName.substring(0, dot);
			}
		}
		String fileType = D.s(attachment.get(2));
		// An extension like ".pdf" splits into ["", "pdf"], so "pdf" is kept. A value without a
		// leading dot is used as is.
		if (fileType != null && fileType.startsWith(".")) {
			String[] type = fileType.split("\\.");
			fileType = type[1];
		}
		fileInfo.put("name", fileName);

		fileInfo.put("type", fileType);

		// The size column is in KB and is stored as a double byte count, e.g. "2.5" gives 2560.0.
		double kb = Double.parseDouble(D.s(attachment.get(3)));

		fileInfo.put("bytes", kb * 1024);

		fileInfo.put("desc", attachment.get(4));
		return fileInfo;
	}

	/**
	 * Makes one download request for the chunk starting at startIndex. The returned Result carries
	 * FilePart in base64, IsLast and the next StartIndex.
	 */
	public static Map<String, Object> retrieveAttachment(K3CloudProxyContext ctx, String attachmentId, int startIndex) {
		String attachmentInURL = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.AttachmentDownLoad.common.kdsvc";

		Map<String, Object> param = new HashMap<>(2);
		Map<String, Object> fileId = new HashMap<>(2);
		param.put("data", fileId);
		fileId.put("FileId", attachmentId);
		fileId.put("StartIndex", startIndex);

		long begin = System.currentTimeMillis();
		Map<String, Object> response = (Map<String, Object>) NetUtil.httpInvoke(attachmentInURL, param, "UTF-8",
				CookieCache.get(ctx.getConfig()));

		return parseResult(attachmentInURL, param, begin, response);
	}

	public static Map<String, Object> parseResult(String attachmentInURL, Map<String, Object> param, long begin,
			Map<String, Object> response) {
		// The elapsed time logged runs from the caller's begin, so it includes the HTTP call.
		long end = System.currentTimeMillis();
		log.info("K3CloudAttachmentUtil，调用星空接口:{},入参:{},耗时:{}ms.", attachmentInURL, param, end - begin);

		Map<String, Object> result = (Map<String, Object>) response.get("Result");
		Map<String, Object> status = (Map<String, Object>) result.get("ResponseStatus");

		boolean isSuccess = D.x(status.get("IsSuccess"));
		if (isSuccess) {
			return result;
		}

		throw new IscBizException(
				 "调用星空附件下载接口失败，入参是：" + D.s(param) + "，返回结果是：" + result);
	}

	/**
	 * Downloads the whole file under checkFileId chunk by chunk, feeding each decoded chunk into
	 * MD5, then compares the hex digest with md5Code by exact string equality. A missing id or
	 * code, or any exception along the way, counts as changed.
	 */
	public static boolean isAttachmentChanged(K3CloudProxyContext ctx, Map<String, Object> fileInfo, String md5Code) {
		String attachmentId = D.s(fileInfo.get("checkFileId"));
		if (attachmentId == null || md5Code == null)
			// invalid arg
			return true;
		try {
			MessageDigest md5Instance = getMd5Instance();
			boolean last = false;
			int index = 0;
			// Follows the server's StartIndex and stops only when a reply carries IsLast.
			while (!last) {
				Map<String, Object> result = retrieveAttachment(ctx, attachmentId, index);
				last = D.x(result.get("IsLast"));
				index = D.i(result.get("StartIndex"));
				String dataStr = D.s(result.get("FilePart"));
				if (dataStr != null) {
					byte[] data = Base64.getDecoder().decode(dataStr);
					md5Instance.update(data);
				}
			}
			String hashCode = Hex.encode(md5Instance.digest());
			return !md5Code.equals(hashCode);
		} catch (Exception e) {
			log.warn("判断星空附件是否变化时出错，错误原因：" + e);
			return true;
		}
	}
	
	private static MessageDigest getMd5Instance() {
		try {
			return MessageDigest.getInstance(MD5);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
		}
	}

	@SuppressWarnings("unchecked")
	public static void bindAttachment(K3CloudProxyContext ctx, String formId, Object billId, Map<String, Object> data) {
		Object fileList = ((Map<String, Object>) data.get("Model")).get("$file_list");
		if (fileList instanceof List) {
			if (billId == null)
				throw new IscBizException("同步单据：【" + formId + "】附件时，单据id为空。问题排查：\n"
						+ "1、请确认单据是否保存/更新成功。\n2、调用星空该单据的WEBAPI保存接口时是否会默认返回Id信息。");
			bind(ctx, formId, billId, (List<Map<String, Object>>) fileList);
		}

	}

	@SuppressWarnings("unchecked")
	private static void bind(K3CloudProxyContext ctx, String formId, Object billId,
			List<Map<String, Object>> attachInfos) {

		String bindAttachmentURL = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.BatchSave.common.kdsvc";

		List<Object> model = getModel(ctx, formId, billId, attachInfos);
		Map<String, Object> params = getBindParams(model);

		Map<String, Object> response = (Map<String, Object>) NetUtil.httpInvoke(bindAttachmentURL, params, "UTF-8",
				CookieCache.get(ctx.getConfig()));

		parseBindResult(params, response);
	}

	@SuppressWarnings("unchecked")
	public static void parseBindResult(Map<String, Object> params, Map<String, Object> response) {
		// Status is checked only when Result is a Map; replies of any other shape pass without
		// error.
		Object result = response.get("Result");
		if (result instanceof Map) {
			Map<String, Object> responseStatus = (Map<String, Object>) ((Map<String, Object>) result)
					.get("ResponseStatus");

			boolean success = D.x(responseStatus.get("IsSuccess"));

			if (!success) {
				throw new IscBizException(
						 "调用星空附件绑定接口失败，入参是" + D.s(params) + "，返回结果是：" + responseStatus);
			}
		}
	}

	/**
	 * Builds the BatchSave payload: FormId BOS_Attachment, with data.Model holding the rows.
	 */
	public static Map<String, Object> getBindParams(List<Object> model) {
		Map<String, Object> data = new HashMap<>(2);
		data.put("Model", model);
		Map<String, Object> params = new HashMap<>(2);
		params.put("FormId", "BOS_Attachment");
		params.put("data", data);
		return params;
	}

	private static List<Object> getModel(K3CloudProxyContext ctx, String formId, Object billId,
			List<Map<String, Object>> attachInfos) {

		Map<Object, Object> attachmentFromXK = getAttachmentIdFromXK(ctx, billId);

		List<Object> models = new ArrayList<>(12);

		// Order matters: bindAttachments removes each matched id from the map, so
		// unBindAttachments sees only remote rows that are absent from the incoming list.
		bindAttachments(formId, billId, attachInfos, attachmentFromXK, models);

		unBindAttachments(formId, attachmentFromXK, models);

		return models;
	}

	public static void bindAttachments(String formId, Object billId, List<Map<String, Object>> attachInfos,
			Map<Object, Object> attachmentFromXK, List<Object> models) {
		// Each incoming entry becomes one row. If the file id already exists on the bill, the row
		// carries that FID and a modify time, so the save updates it. Otherwise it gets a create
		// time and no FID. Name, size and type come from the temporary record saved at upload,
		// which is looked up by hashed id.
		for (Map<String, Object> attachInfo : attachInfos) {
			Map<String, Object> model = new HashMap<>(12);
			models.add(model);
			String attachId = D.s(attachInfo.get("attachId"));
			if (attachmentFromXK.containsKey(attachId)) {
				model.put("FID", attachmentFromXK.remove(attachId));
				model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));
			} else {
				model.put("FCreateTime", new Timestamp(System.currentTimeMillis()));
			}

			// 从附件临时表里查询数据
			DynamicObject attachmentTemp = BusinessDataServiceHelper
					.loadSingle(getAttachTempId(attachId), ENTITY_ISC_ATTACHMENT_TEMP);

			model.put("FFileId", attachId);

			model.put("FAttachmentName", attachmentTemp.getString("name"));

			model.put("FBillType", formId);

			model.put("FInterID", billId);

			// Stored bytes are converted back to KB, e.g. 2048 gives 2.0.
			model.put("FAttachmentSize", Double.parseDouble(attachmentTemp.getString("bytes")) / 1024);

			model.put("FExtName", "." + attachmentTemp.getString("type"));

			model.put("FEntrykey", " ");

			model.put("FEntryinterId", "-1");
		}
	}

	/**
	 * 根据附件id获取临时表的id，临时表中，辅助属性数据库为long类型
	 */
	public static long getAttachTempId(String attachId) {
		// The id is the absolute value of the 64-bit Hash.mur64 of the UTF-8 bytes. The output
		// stream uses the same function when it saves the record, so the lookups meet.
		return Math.abs(Hash.mur64(attachId.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Each leftover remote row keeps its FID but gets blank file id, name and bill id and size 0,
	 * so the save detaches it from the bill.
	 */
	public static void unBindAttachments(String formId, Map<Object, Object> attachmentFromXK, List<Object> models) {
		for (Map.Entry<Object, Object> entry : attachmentFromXK.entrySet()) {
			Map<String, Object> model = new HashMap<>(12);
			models.add(model);
			model.put("FID", entry.getValue());

			model.put("FFileId", " ");

			model.put("FAttachmentName", " ");

			model.put("FBillType", formId);

			model.put("FInterID", " ");

			model.put("FAttachmentSize", 0);

			model.put("FExtName", " ");

			model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));

			model.put("FEntrykey", " ");

			model.put("FEntryinterId", "-1");
		}
	}

	private static Map<Object, Object> getAttachmentIdFromXK(K3CloudProxyContext ctx, Object billId) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";

		String fieldKeys = "FID,FFileId";

		// 星空封装入参
		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("FormId", "BOS_Attachment");
		param.put("FieldKeys", fieldKeys);
		param.put("FilterString", "FInterID = '" + String.valueOf(billId).replace("'", "''") + "'");
		List<Object> params = Collections.singletonList(param);

		// 调用星空接口
		Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
				CookieCache.get(ctx.getConfig()));

		return parseGetAttachmentResult(ctx, url, params, response);
	}

	@SuppressWarnings("unchecked")
	public static Map<Object, Object> parseGetAttachmentResult(K3CloudProxyContext ctx, String url,
			List<Object> params, Object response) {
		CheckResult checkResult = new CheckResult(ctx, params, url);
		List<List<Object>> attachments = (List) checkResult.check(response);

		Map<Object, Object> attachmentMap = new HashMap<>(attachments.size());
		for (List<Object> attachment : attachments) {
			// FieldKeys order is FID,FFileId, so the file id is the key and the row FID the value.
			// If a file id repeats, the later row wins.
			attachmentMap.put(attachment.get(1), attachment.get(0));
		}
		return attachmentMap;
	}
}
