package kd.isc.iscb.platform.core.connector.apic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The text of an exported API document: a PDF's pages, or a Word XML file (which must be well-formed). */
final class DocText {
	/**
	 * PdfReader numbers pages from 1. The file is deleted after reading, whether or not extraction
	 * succeeds.
	 */
	static String pdf(String path) throws Exception {
		PdfReader r = new PdfReader(path);
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= r.getNumberOfPages(); i++) {
				sb.append(new PdfTextExtractor(r).getTextFromPage(i)).append('\n');
			}
			return sb.toString();
		} finally {
			r.close();
			new File(path).delete();
		}
	}

	static String xml(File f) throws Exception {
		try {
			// Parsed only so that malformed XML throws. The returned text is read separately as
			// UTF-8.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} finally {
			f.delete();
		}
	}

	private DocText() {
	}
}
