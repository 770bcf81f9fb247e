/*
 * Stands in for org.ksoap2.serialization.SoapObject of ksoap2-android (the SOAP client library the app calls).
 * As a request: the method element, its properties sent as child elements in the order added. As a reply: an element
 * with child elements (or an empty one), named "anyType"; toString() gives the form the report screens split, e.g.
 * anyType{Table=anyType{months=1; times=5; }; } for a DataSet table and anyType{} for an empty element.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++)
			s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return s.append('}').toString();
	}

	/** Writes this object as the request's method element; dotNet puts its properties in the method's namespace. */
	void write(StringBuilder xml, boolean dotNet) {
		String tag = dotNet ? name : "n0:" + name;
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(namespace)).append("\">");
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			xml.append('<').append(names.get(i));
			if (v == null) {
				xml.append(" i:nil=\"true\" />");
				continue;
			}
			xml.append(" i:type=\"d:").append(v instanceof Integer ? "int" : v instanceof Long ? "long"
					: v instanceof Boolean ? "boolean" : v instanceof Double ? "double" : "string").append("\">");
			xml.append(escape(v.toString())).append("</").append(names.get(i)).append('>');
		}
		xml.append("</").append(tag).append('>');
	}

	/** Reads the element p stands on: text only gives a SoapPrimitive, anything else a SoapObject of its children. */
	static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		// Attributes are ignored, so a nil element reads as an empty SoapObject where ksoap2 gives
		// null.
		SoapObject o = new SoapObject(p.getNamespace(), "anyType");
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG)
				o.addProperty(p.getName(), read(p));
			else if (p.getEventType() == XmlPullParser.TEXT)
				text.append(p.getText());
		}
		if (o.getPropertyCount() == 0 && text.length() > 0)
			return new SoapPrimitive(text.toString());
		return o;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
