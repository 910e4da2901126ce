/*
 * Turns form entities into downloadable files and opens the import dialog. A single export
 * serializes the objects through ExportDynamicObject into memory, stores the bytes in the common
 * temp-file cache and opens the returned URL in the view. The zip export instead writes one .dts
 * file per object to local disk, compresses them, caches the zip and reports to the page through a
 * PageCache. Progress, error text, stack trace and the final URL reach the page only through the
 * "progress", "text", "errorstack" and "url" cache keys. File names are built from the entity
 * display name, key fields and a hashed session id, then stripped of illegal characters by
 * FileUtil.
 */
package kd.isc.iscb.platform.core.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.http.client.utils.DateUtils;

/**
 * 界面导入导出帮助类
 */
public class ExportAndImportFormUtil {
	private static Log logger = LogFactory.getLog(ExportAndImportFormUtil.class);

	/**
	 * 导出
	 * 
	 * @param view
	 * @param dObjects
	 */
	public static void export(IFormView view, DynamicObject[] dObjects) {
		export(view, dObjects, true);
	}

	/**
	 * Null or empty input only shows a 1.5-second tip. Otherwise the whole export is buffered in
	 * memory before upload, so any failure in serializing or caching surfaces as IscBizException,
	 * and the success notification is reached only when nothing threw.
	 */
	public static void export(IFormView view, DynamicObject[] dObjects, boolean exportDependencies) {
		if (CollectionUtils.isEmpty(dObjects)) {
			view.showTipNotification("没有找到要导出的数据。", 1500);
			return;
		}

		String fileName = generateFileName(dObjects) + FileUtil.SUFFIX;
		try (ByteArrayOutputStream output = new ByteArrayOutputStream();) {
			ExportDynamicObject.export(output, dObjects, exportDependencies);
			byte[] bytes = output.toByteArray();
			try (InputStream input = new ByteArrayInputStream(bytes)) {
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
				view.openUrl(url);
			}
		} catch (Exception e) {
			throw new IscBizException("导出失败，原因：" + e.getMessage(), e);
		}
		view.showSuccessNotification("导出成功。");
		return;
	}

	/**
	 * (已废弃)导出字典或模板文件
	 * 
	 * @param view
	 * @param dObjects
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static void exportZip(IFormView view, DynamicObject[] dObjects) {

		throw new UnsupportedOperationException("请调用异步导出接口asyncExportZip!");

	}

	/**
	 * 异步导出zip档
	 * 
	 * @param pageId
	 * @param objects
	 */
	public static synchronized void asyncExportZip(String pageId, DynamicObject[] objects) {
		// The zip goes to the same user.home/downloads/temp folder that FileUtil.getLocalPath uses
		// for the per-object files.
		String zipPath = System.getProperty("user.home") + File.separator + "downloads" + File.separator + "temp";
		// 文件列表
		int total = objects.length;
		List<String> files = new ArrayList<>(total);
		PageCache pageCache = pageId == null ? null : new PageCache(pageId);
		for (int i = 0; i < total; i++) {
			DynamicObject dObj = objects[i];
			// Because generateLocalPath appends a number for positive indexes, passing i + 1 keeps
			// the per-object file names distinct even when objects share display name and session
			// id.
			String tempFilePath = generateLocalPath(new DynamicObject[] { dObj }, i + 1);
			files.add(tempFilePath);
			try (OutputStream out = new FileOutputStream(tempFilePath)) {
				ExportDynamicObject.export(out, dObj);
				// Passing hasNextAction true caps the last step at 99.99, so 100 is written only
				// once compression has stored the URL.
				refreshProgress(pageCache, total, i, null, true);
			} catch (Exception e) {
				// 出异常提前结束，清除无用临时文件
				FileUtil.delete(files);
				// Reporting with an exception routes to notifyError, which sets the error text and
				// progress 100. The files already written were removed just before.
				refreshProgress(pageCache, total, total - 1, e, true);
				logger.warn("导出" + dObj.getDataEntityType().getName() + "到" + tempFilePath + "出错!", e);
				return;
			}
		}
		// 开始压缩
		try {
			// The zip name is taken from the first object's type only.
			compressFiles(objects[0].getDynamicObjectType(), files, zipPath, pageCache);
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
		}

	}

	/**
	 * 压缩文件
	 * 
	 * @param type
	 * @param files
	 * @param zipPath
	 * @param pageCache
	 * @throws IOException
	 */
	private static synchronized void compressFiles(DynamicObjectType type, List<String> files, String zipPath,
			PageCache pageCache) throws IOException {
		FileInputStream in = null;
		String path = null;
		try {
			// ZipUtils returns the path of the created zip, and its last path segment becomes the
			// cached download name.
			path = ZipUtils.compressFile(files, zipPath, generateZipFileName(type));
			in = new FileInputStream(path);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(path.substring(path.lastIndexOf(File.separator) + 1), in, 1800);
			// url is stored before progress reaches 100, so a reader that sees 100 here can
			// already find the URL.
			if (pageCache != null) {
				pageCache.put("url", url);
				pageCache.put("progress", "100");
			}
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
		} finally {
			// 删除生成的临时文件和zip文件
			close(in);
			// Cleanup runs whether or not compression or caching failed. The stream is closed
			// first, then every per-object file and the zip are deleted. delete returns false for
			// a null path, which covers a failure before the zip existed.
			files.forEach(FileUtil::delete);
			FileUtil.delete(path);
		}
	}

	private static void close(InputStream in) throws IOException {
		if (in != null) {
			in.close();
		}
	}

	/**
	 * 出错通知
	 * 
	 * @param pageCache
	 * @param e
	 */
	private static synchronized void notifyError(PageCache pageCache, Throwable e) {
		// Removing url means a reader finds no download link alongside the error, and progress 100
		// marks the work as finished.
		if (pageCache != null) {
			pageCache.remove("url");
			pageCache.put("errorstack", StringUtil.toString(e));
			pageCache.put("text", "出现异常!");
			pageCache.put("progress", "100");
		}
	}

	/**
	 * 更新进度
	 * 
	 * @param pageCache
	 * @param total
	 * @param i
	 * @param e
	 */
	public static synchronized void refreshProgress(PageCache pageCache, int total, int i, Throwable e) {
		// With hasNextAction false, a completed count is reported as 100.00 rather than 99.99.
		refreshProgress(pageCache, total, i, e, false);
	}

	public static synchronized void refreshProgress(PageCache pageCache, int total, int i, Throwable e,
			boolean hasNextAction) {
		if (pageCache == null) {
			return;
		}

		if (e != null) {
			notifyError(pageCache, e);
			return;
		}

		// 0~100
		float value = Math.min(100F, (i + 1) * 100F / total);
		String progress = getNumberFormatter().format(value >= 100F && hasNextAction ? 99.99 : value);
		pageCache.put("progress", progress);

	}

	/**
	 * 格式化数值
	 * 
	 * @return
	 */
	private static NumberFormat getNumberFormatter() {
		// A fresh default-locale instance is built on each call. With minimum and maximum fraction
		// digits both 2, every value shows exactly two decimals, for example 5 as 5.00.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}

	/**
	 * 生成zip压缩文件名
	 * 
	 * @param entityType
	 * @return
	 */
	private static String generateZipFileName(DynamicObjectType entityType) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");// 设置日期格式
		String date = df.format(new Date());// new Date()为获取当前系统时间
		// The yyyyMMdd-HHmmss timestamp is appended directly after the display name, with no
		// separator.
		return entityType.getDisplayName().getLocaleValue() + date;
	}

	/**
	 * 
	 * 打开导入窗口
	 * 
	 * @param form
	 * @param view
	 * @param entityName
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static void openImportForm(IFormPlugin form, IFormView view, String entityName) {
		// Opens the upload form modally in add-new mode, passing the entity name as a custom
		// parameter. When the form closes, the given plugin gets a close callback tagged
		// "importschema".
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("isc_schema_upload");
		showParameter.setCustomParam("entityName", entityName);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
		view.showForm(showParameter);
		return;
	}

	/**
	 * 生成文件名，多个对象时命名为 “元数据类型(元数据实体名)_sessionId”
	 * 
	 * @param dObjects
	 * @return
	 */
	public static String generateFileName(DynamicObject[] dObjects) {
		// Null or empty input throws here, whereas export only shows a tip. export checks first,
		// so this throw is reached only from other callers.
		if (CollectionUtils.isEmpty(dObjects)) {
			throw new IllegalArgumentException("未选择对象，无法导出!");
		}
		String fileName = null;
		String displayName = dObjects[0].getDynamicObjectType().getDisplayName().getLocaleValue();
		String entityName = dObjects[0].getDynamicObjectType().getName().trim();
		// Hashing the global session id with Hash.mur16 gives every file exported in one session
		// the same suffix.
		String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());

		if (dObjects.length > 1) { // 多选的导出字段如下
			// Example: several objects with display name D and entity x give "D(x)_<hash>". These
			// ASCII parentheses survive because the illegal-character pattern does not match them,
			// while the single-object path turns its parentheses full-width.
			fileName = displayName + '(' + entityName + ')' + '_' + sessionId;
		} else {
			fileName = generateSingleObjectFileName(dObjects[0], displayName, entityName, sessionId);

		}
		// Removes whitespace and characters such as \ / : * ? " < > | matched by FileUtil's
		// pattern, so any spaces in display names or key fields disappear from the result.
		return FileUtil.removeIllegalChar(fileName);
	}

	/**
	 * 单个对象的导出文件名，一般为 “元数据类型_元数据名称（元数据number）_sessionId”
	 * 
	 * @param displayName
	 * 
	 * @param sessionId
	 * @return
	 */
	private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName,
			String sessionId) {
		String fileName;

		// API permission records are told apart by type, API number and caller number.
		if ("isc_apic_permission".equals(entityName)) {
			// 对于调用者授权信息的数据导出对象加上授权类型，便于区分授权类型
			String type = dObject.getString("type");
			String apiNum = dObject.getString("api.number");
			String callerNum = dObject.getString("caller.number");
			fileName = displayName + '_' + type + '_' + apiNum + '_' + callerNum + '_' + sessionId;
		} else if ("isc_solution_keywords".equals(entityName) || "isc_solution_source".equals(entityName)) {
			String name = dObject.getString("name");
			fileName = displayName + '_' + name + '_' + sessionId;
		}

		else {
			String id = dObject.getString("id");
			/* 组装文件名 */
			String number = dObject.getString("number");
			String name = dObject.getString("name");
			// If either name or number is empty, the id replaces both.
			if (StringUtil.isEmpty(name) || StringUtil.isEmpty(number)) {
				fileName = displayName + '_' + id + '_' + sessionId;
			} else {
				// Example: a metadata schema with name N, number 01 and id 7 becomes
				// "Display_N（01）_7_<hash>" after the parenthesis replacement below.
				if (isNeedDistinct(entityName)) { // 数据集模型和元数据配置的文件名加上id区分
					fileName = displayName + '_' + name + '(' + number + ')' + '_' + id + '_' + sessionId;
				} else {
					fileName = displayName + '_' + name + '(' + number + ')' + '_' + sessionId;
				}

			}
		}
		// 将英文括号替换为中文括号
		fileName = fileName.replace('(', '（');
		fileName = fileName.replace(')', '）');
		return fileName;
	}

	private static boolean isNeedDistinct(String entityName) {
		return "isc_metadata_schema".equals(entityName) || "isc_dataset_schema".equals(entityName);
	}

	/**
	 * 生成本地文件路径，默认后缀名为.dts
	 * 
	 * @param dObjects
	 * @return
	 */
	public static String generateLocalPath(DynamicObject[] dObjects) {
		// An index of -1 suppresses the numeric suffix.
		return generateLocalPath(dObjects, -1);
	}

	/**
	 * 生成本地文件路径，默认后缀名为.dts
	 * 
	 * @param dObjects
	 * @return
	 */
	public static String generateLocalPath(DynamicObject[] dObjects, int index) {
		String fileName = generateFileName(dObjects);
		if (index > 0) {
			// The parentheses force integer addition before string concatenation: index 1 appends
			// "96", index 2 appends "97". Zero or a negative index appends nothing.
			fileName += (95 + index);
		}
		// getLocalPath adds the .dts suffix and places the file under the temp download folder.
		return FileUtil.getLocalPath(fileName);
	}

	/**
	 * 下载文件
	 * 
	 * @param view
	 * @param filePath
	 */
	public static void download(IFormView view, String filePath) {
		// Only the platform separator is searched, so a path written with the other separator
		// yields the whole path as the file name.
		String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
		download(view, filePath, fileName);
	}

	/**
	 * 将本地文件放入临时缓存并打开下载，结束后删除本地文件
	 * 
	 * @param view
	 * @param filePath
	 * @param fileName
	 */
	public static void download(IFormView view, String filePath, String fileName) {
		// 从 filePath 读取内容
		InputStream in = null;
		// The finally block deletes the local file whether the upload succeeded or failed, so a
		// failed download cannot be retried from the same path.
		try {
			in = new FileInputStream(filePath);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800);
			view.openUrl(url);
		} catch (IOException e) {
			throw new IscBizException("从" + filePath + "地址下载文件失败！", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			// FileUtil.delete returns false for directories and for failed deletions, and each
			// outcome is only logged.
			boolean deleted = FileUtil.delete(filePath);
			if (deleted) {
				logger.info("成功删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			} else {
				logger.warn("未能删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			}

		}
	}

	/**
	 * 导出图片
	 * 
	 * @param img
	 * @param view
	 * @param fileName
	 */
	public static void exportPng(BufferedImage img, IFormView view, String fileName) {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream();) {
			// The image is encoded as PNG into memory, and any failure, including in caching, is
			// wrapped as IscBizException.
			ImageIO.write(img, "png", output);
			byte[] bytes = output.toByteArray();
			try (InputStream input = new ByteArrayInputStream(bytes)) {
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
				view.openUrl(url);
			}
		} catch (Exception e) {
			throw new IscBizException("导出失败!", e);
		}
		// The one-second success notification is shown only after the URL has been opened without
		// error.
		view.showSuccessNotification("导出图片成功。", 1000);
		return;
	}

	public static String getDownloadFileName(DynamicObject api) {
		String type = api.getDataEntityType().getName();
		StringBuilder fileName = new StringBuilder();
		if (type == null) {

			throw new IscBizException("元数据名称为空，不支持文件下载");
		}
		// Example: a display name "API" and name "orders" give "API-orders-" followed by the
		// current date as yyyy-MM-dd.
		fileName.append(getDescription(type)).append(api.getString("name")).append('-');
		fileName.append(DateUtils.formatDate(new Date(), "yyyy-MM-dd"));

		return fileName.toString();

	}

	public static String getDescription(String name) {
		// Looks up the entity type by name in EntityMetadataCache and appends a hyphen, so the
		// result can be used directly as a prefix.
		return EntityMetadataCache.getDataEntityType(name).getDisplayName().getLocaleValue() + "-";
	}
}
