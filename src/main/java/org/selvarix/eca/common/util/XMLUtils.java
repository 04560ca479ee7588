package org.selvarix.eca.common.util;

import java.io.StringReader;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Parses and serialises XML. Serialising adds no white space, so a value read back is unchanged.
 */
public class XMLUtils {

	/**
	 * Gives null for null or for text that is not well-formed XML.
	 */
	public static Document toDocument(String xml) {
		if (xml == null) return null;
		try {
			return new SAXBuilder().build(new StringReader(xml));
		} catch (Exception e) {
			return null;
		}
	}

	public static String toString(Document doc) {
		return new XMLOutputter(Format.getRawFormat()).outputString(doc);
	}

	public static String toString(Element element) {
		return new XMLOutputter(Format.getRawFormat()).outputString(element);
	}

	/**
	 * Serialises the nodes one after the other; with trim the result is trimmed.
	 */
	public static String toString(List<Content> content, boolean trim) {
		String s = new XMLOutputter(Format.getRawFormat()).outputString(content);
		return trim ? s.trim() : s;
	}

	/**
	 * Gives the value of the element's attribute with this local name in any namespace, or null.
	 */
	@SuppressWarnings("unchecked")
	public static String getAttributeValueAnyNS(Element element, String name) {
		for (Attribute attribute : (List<Attribute>) element.getAttributes()) {
			if (attribute.getName().equals(name)) return attribute.getValue();
		}
		return null;
	}
}
