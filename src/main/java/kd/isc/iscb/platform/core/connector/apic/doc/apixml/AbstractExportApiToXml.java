/*
 * Produces an API document as Word XML. exportFile calls setBasic, setInputTable and
 * setOutputTable, which fill the shared info map. It then parses the class-path template with
 * 'info' bound as a reference, translates it against that map, and writes the result as UTF-8 to a
 * temp file. setTable is the common path for one field table. The subclass fills a name-to-field
 * map and a row list, ApiToXmlUtil.existPuts turns the rows into a requires tree, walk emits one
 * table row per tree node, and setSample adds the sample.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

/**
 * Exports the document of an API as a Word XML file: the subclass names the template (getFileName) and fills the
 * variable "info" of the template: basic items (setBasic), the input and output field tables (setInputTable,
 * setOutputTable, usually through setTable) and the samples (setSample).
 */
public abstract class AbstractExportApiToXml {

	private static final String INFO = "info";

	protected final DynamicObject api;
	/**
	 * Maps template keys to values; table keys hold row lists that add creates on first use and
	 * then appends to.
	 */
	protected Map<String, Object> info = new HashMap<String, Object>();
	/**
	 * May stay null, in which case setBasic writes only the title and number.
	 */
	protected ApiInfo apiInfo;

	protected AbstractExportApiToXml(DynamicObject api) {
		this.api = api;
	}

	/** the template on the class path, e.g. xml/metaTemplete.xml */
	protected abstract String getFileName();

	protected abstract void setInputTable();

	protected abstract void setOutputTable();

	protected abstract void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

	protected abstract void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

	protected abstract void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput);

	/** title, number, URL, method and content type (from apiInfo) */
	protected void setBasic() {
		info.put(Const.TITLE, api.getString(Const.NAME));
		info.put(Const.NUMBER, "编码：" + api.getString(Const.NUMBER));
		if (apiInfo != null) {
			// The newer URL form is used only when the API entity name and number are both known;
			// otherwise apiInfo's plain URL is used.
			info.put(Const.URL, apiInfo.getApiEntityName() == null || apiInfo.getApiNumber() == null ? apiInfo.getUrl() : apiInfo.getNewUrl(api));
			info.put(Const.CALL_METHOD, apiInfo.getMethod());
			info.put(Const.CONTENT_FORMAT, apiInfo.getContentType());
		}
	}

	/**
	 * Builds a field table from the rows of params: the subclass turns them into field structures, the fields named
	 * by fieldKey are walked as a tree (entry fields nested), each row goes to setInput/setOutput, then the sample.
	 */
	protected void setTable(DynamicObjectCollection params, String fieldKey, DynamicObject meta, boolean isInput) {
		Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<String, ApiToXmlPropStruct>();
		List<DynamicObject> supplier = new ArrayList<DynamicObject>();
		if (isInput) {
			setInputApiStruct(params, apiStruct, supplier);
		} else {
			setOutputApiStruct(params, apiStruct, supplier);
		}
		// The tree is built from the rows in supplier; apiStruct only supplies the details for
		// names found in it.
		Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, fieldKey, supplier);
		walk(null, requires, apiStruct, isInput, 0, 0);
		setSample(requires, isInput ? Const.INPUT_SAMPLE : Const.OUTPUT_SAMPLE, meta, isInput);
	}

	@SuppressWarnings("unchecked")
	private int walk(String parent, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, boolean isInput, int index, int deep) {
		int line = 0;
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String name = parent == null ? e.getKey() : parent + Const.DOT + e.getKey();
			ApiToXmlPropStruct prop = apiStruct.get(name);
			// A field missing from apiStruct still gets a row, with only its name.
			if (prop == null) {
				prop = new ApiToXmlPropStruct(name, null, null);
			} else if (e.getValue() instanceof Integer && ApiToXmlUtil.isRef(prop.getDataType())) {
				prop.setDesc();
			}
			index++;
			if (isInput) {
				setInput(prop, index, deep, line++, requires.size());
			} else {
				setOutput(prop, index, deep, line++, requires.size());
			}
			if (e.getValue() instanceof Map) {
				index = walk(name, (Map<String, Object>) e.getValue(), apiStruct, isInput, index, deep + 1);
			}
		}
		return index;
	}

	protected void setInput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
		Map<String, Object> item = row(prop, index, deep, line, size);
		// The three flags fill the array, required and default-value columns.
		item.put(Const.ISARRAY, prop.isTrueOne() ? Const.Y : null);
		item.put(Const.NEED, prop.isTrueTwo() ? Const.Y : null);
		item.put(Const.DEFAULT_VALUE, prop.getDefaultValue());
		add(Const.INPUT_TABLE, item);
	}

	protected void setOutput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
		Map<String, Object> item = row(prop, index, deep, line, size);
		item.put(Const.ISARRAY, prop.isTrueOne() ? Const.Y : null);
		// Output rows carry only the array flag.
		add(Const.OUTPUT_TABLE, item);
	}

	private static Map<String, Object> row(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
		Map<String, Object> item = new HashMap<String, Object>(8);
		item.put(Const.INDEX, index);
		// The indentation prefix and the tree glyph depend on the depth and on the row's place
		// within its level.
		item.put(Const.FIELD, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(null, prop.getName()));
		item.put(Const.DATATYPE, prop.getDataType() == null ? "" : prop.getDataType());
		item.put(Const.DESC, ApiToXmlUtil.formatDesc(prop.getDesc()));
		return item;
	}

	@SuppressWarnings("unchecked")
	private void add(String table, Map<String, Object> item) {
		List<Object> list = (List<Object>) info.get(table);
		if (list == null) {
			info.put(table, list = new ArrayList<Object>());
		}
		list.add(item);
	}

	/** fills the template; returns the Word XML file */
	public File exportFile() {
		setBasic();
		setInputTable();
		setOutputTable();
		Map<String, Object> ctx = new HashMap<String, Object>(1);
		// 'info' is bound as a reference at parse time and resolved against data during translate.
		ctx.put(INFO, Reference.create(INFO));
		Format format = Format.parse(readTemplate(getFileName()), ctx);
		Map<String, Object> data = new HashMap<String, Object>(1);
		data.put(INFO, info);
		File file = DocFileUtil.newTempXmlFile();
		OutputStream out = null;
		try {
			// A write failure is wrapped as OUTPUT_WRITER_FAILURE; the stream is closed in
			// finally.
			out = Files.newOutputStream(file.toPath());
			out.write(format.translate(data).getBytes(StandardCharsets.UTF_8));
			return file;
		} catch (IOException e) {
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		} finally {
			DbUtil.close(out);
		}
	}

	/** exports the document and lets the user of the view download it (.doc) */
	public void export(IFormView view) {
		File file = exportFile();
		ExportAndImportFormUtil.download(view, file.getAbsolutePath(), ExportAndImportFormUtil.getDownloadFileName(api) + ".doc");
	}

	private String readTemplate(String fileName) {
		// Loaded through the class loader, so the name is a class-path path without a leading
		// slash. A missing resource raises an IscBizException.
		InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			throw new IscBizException("未找到资源文件：" + fileName);
		}
		try {
			return FileUtil.read(in);
		} finally {
			DbUtil.close(in);
		}
	}
}
