/*
 * Writes the PDF document of an integration-object API to a temp file. build opens the document
 * and adds, in this order, the basics, the input table with its JSON sample, the output table with
 * its sample, and one table per enumeration met along the way. addInput and addOutput record enum
 * schemas in the enums set, which is why addEnums runs last. The table layout and the shape of the
 * sample depend on whether the API is query style.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The PDF document of an integration object API (isc_apic_by_meta_schema, URL /kapi/app/iscb/meta): basics, the
 * input table (save style with primary/required/judge key columns, or query/execute style), the output table, the
 * enumerations used and JSON samples.
 */
public class MetaApiDocBuilder {

	private final DynamicObject api;
	private final DynamicObject meta;
	private final ApiInfo apiInfo;
	private Document pdf;
	private final Set<String> enums = new LinkedHashSet<String>();

	public MetaApiDocBuilder(DynamicObject api) {
		this.api = api;
		// The integration object is loaded once here and used for the property fallback, the enum
		// lookup and the samples.
		this.meta = MetaDataSchema.get(api.getLong("metadata_id"));
		this.apiInfo = new ApiInfo("/kapi/app/iscb/meta", "", D.s(api.get("number")), "isc_apic_by_meta_schema");
	}

	/** writes the document; returns the path of the PDF file */
	public String build() {
		File file = DocFileUtil.newTempFile();
		OutputStream out = null;
		pdf = new Document(PageSize.A4);
		try {
			out = Files.newOutputStream(file.toPath());
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			addBasic();
			addInput();
			addOutput();
			addEnums();
		} catch (DocumentException | IOException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		} finally {
			// Closing the document before the stream completes the PDF; both steps run in finally,
			// also after a failure.
			pdf.close();
			DbUtil.close(out);
		}
		return file.getAbsolutePath();
	}

	private void addBasic() throws DocumentException {
		text(api.getString("name"), 16, Element.ALIGN_CENTER);
		text(apiInfo.getNewUrl(api), 14, Element.ALIGN_LEFT);
		text(apiInfo.getMethod(), 14, Element.ALIGN_LEFT);
		text("请求头部：", 14, Element.ALIGN_LEFT);
		pdf.add(DocFileUtil.getRequestHeaderTable(12F, 12F));
		text("操作：" + api.getString("operation"), 14, Element.ALIGN_LEFT);
	}

	private boolean isQuery() {
		String op = api.getString("operation");
		// EXECUTE counts as query style here, as does any filter entry, so such APIs get the
		// parameter table and a flat sample.
		return "EXECUTE".equals(op) || "QUERY".equals(op) || !api.getDynamicObjectCollection("filter_entries").isEmpty();
	}

	private void addInput() throws DocumentException {
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		boolean query = isQuery();
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		String field;
		// Rows come from the API's own inputs, leaving out entry-typed ones. Without inputs, every
		// property of the integration object is used, except for EXECUTE. An EXECUTE API without
		// inputs gets no input section.
		if (!inputs.isEmpty()) {
			field = "input_field";
			for (DynamicObject o : inputs) {
				if (!ApiToXmlUtil.isEntries(o.getString("input_data_type"))) {
					rows.add(o);
				}
			}
		} else if (!"EXECUTE".equals(api.getString("operation"))) {
			field = "prop_name";
			rows.addAll(meta.getDynamicObjectCollection("prop_entryentity"));
		} else {
			return;
		}
		// The section is also skipped when every input was an entry.
		if (rows.isEmpty()) {
			return;
		}
		text("输入：", 14, Element.ALIGN_LEFT);
		// Query-style rows have five cells; save-style rows add two more, for required and judge
		// key.
		PdfPTable table = (query ? QueryInputParamFormatter.INSTANCE : InputParamFormatter.INSTANCE).getTableWithHeader();
		int i = 0;
		for (DynamicObject o : rows) {
			// field decides which column names are read, and it is the same for every row.
			boolean fromApi = "input_field".equals(field);
			String name = o.getString(field);
			String type = fromApi ? o.getString("input_data_type") : o.getString("data_type");
			String label = fromApi ? o.getString("input_description") : o.getString("prop_label");
			boolean pk = fromApi ? o.getBoolean("input_is_pk") : o.getBoolean("is_primary_key");
			// API inputs carry no data_schema, so their enums are found only through the
			// 'ENUM(schema)' form of the type.
			noteEnum(type, fromApi ? null : o.getString("data_schema"));
			cell(table, String.valueOf(++i), name, label, type, pk ? "Y" : "");
			if (!query) {
				// Without API inputs, the judge column shows the property's prop_customize flag.
				cell(table, (fromApi ? o.getBoolean("input_is_required") : o.getBoolean("required")) ? "Y" : "",
						(fromApi ? o.getBoolean("input_is_judge_key") : o.getBoolean("prop_customize")) ? "Y" : "");
			}
		}
		pdf.add(table);
		// The same rows form the requires tree for the sample: flat dotted names for query style,
		// nested objects otherwise.
		Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, rows);
		Object sample = query ? JsonSampleUtil.toJSONObjectParam(meta.getLong("id"), requires) : JsonSampleUtil.toJSONObject(meta.getLong("id"), requires);
		// Tabs from pretty printing are replaced by four spaces, and null values are written so
		// that every field appears.
		text("输入样例：\n" + JSON.toJSONString(sample, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    "), 12, Element.ALIGN_LEFT);
	}

	private void addOutput() throws DocumentException {
		DynamicObjectCollection outputs = api.getDynamicObjectCollection("outputs");
		if (outputs.isEmpty()) {
			return;
		}
		text("输出：", 14, Element.ALIGN_LEFT);
		PdfPTable table = OutputParamFormatter.INSTANCE.getTableWithHeader();
		int i = 0;
		for (DynamicObject o : outputs) {
			String type = o.getString("output_data_type");
			noteEnum(type, null);
			cell(table, String.valueOf(++i), o.getString("output_field"), o.getString("output_description"), type);
		}
		pdf.add(table);
		text("输出样例：\n" + ApiToXmlUtil.getOutputJsonExample(api, meta), 12, Element.ALIGN_LEFT);
	}

	/** remembers the enum schema of an ENUM field ("ENUM(schema)" or data_schema) */
	private void noteEnum(String type, String schema) {
		if (type == null || !ApiToXmlUtil.isEnum(type)) {
			return;
		}
		int i = type.indexOf('(');
		// 'ENUM(status)' gives 'status'. A type without a closing bracket, or with '(' at the
		// start, falls back to the given schema. The linked set keeps first-seen order and drops
		// repeats.
		String s = i > 0 && type.endsWith(")") ? type.substring(i + 1, type.length() - 1) : schema;
		if (s != null && !s.isEmpty()) {
			enums.add(s);
		}
	}

	private void addEnums() throws DocumentException {
		for (String schema : enums) {
			DynamicObject e = JsonSampleUtil.findMetaByDataSchema(meta, schema);
			// Schemas that cannot be resolved in the same data source are skipped, with no
			// heading.
			if (e == null) {
				continue;
			}
			text("枚举：" + schema, 14, Element.ALIGN_LEFT);
			PdfPTable table = EnumParamFormatter.INSTANCE.getTableWithHeader();
			int i = 0;
			for (DynamicObject c : e.getDynamicObjectCollection("consts_entryentity")) {
				cell(table, String.valueOf(++i), c.getString("const_value"), c.getString("const_label"), c.getString("const_remark"));
			}
			pdf.add(table);
		}
	}

	private void text(String text, float size, int align) throws DocumentException {
		Paragraph p = new Paragraph();
		p.setFont(new Font(DocFileUtil.getBaseFont(), size, Font.NORMAL));
		// Null text is written as an empty paragraph, and each paragraph is followed by 10 points
		// of space.
		p.add(text == null ? "" : text);
		p.setSpacingAfter(10);
		p.setAlignment(align);
		pdf.add(p);
	}

	/**
	 * Adds one bordered cell per text, with null written as empty. Cells fill the table left to
	 * right, so a row is complete only once as many texts as the table has columns have been
	 * added.
	 */
	private static void cell(PdfPTable table, String... texts) {
		Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
		for (String t : texts) {
			PdfPCell cell = new PdfPCell();
			cell.setBorderWidth(0.25f);
			cell.setPadding(3);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			Phrase phrase = new Phrase();
			phrase.setFont(font);
			phrase.add(t == null ? "" : t);
			cell.setPhrase(phrase);
			table.addCell(cell);
		}
	}
}
