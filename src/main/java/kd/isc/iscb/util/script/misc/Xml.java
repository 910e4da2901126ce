/*
 * Parses XML text into DOM documents, or creates empty ones, using a builder made fresh on each
 * call.
 */
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class Xml {
	private Xml() {
	}

	private static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE declaration makes parsing fail, so a document cannot declare entities.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Every parse failure, a rejected DOCTYPE included, becomes an
			// IllegalArgumentException that keeps the parser's message.
			throw new IllegalArgumentException("invalid XML: " + e.getMessage(), e);
		}
	}

	public static Document newDocument() {
		return builder().newDocument();
	}
}
