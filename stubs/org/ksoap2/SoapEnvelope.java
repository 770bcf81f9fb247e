/*
 * Stands in for org.ksoap2.SoapEnvelope of ksoap2-android, the SOAP client library the app calls (no registry serves
 * it). Written from the app's calls: the SOAP 1.1 version constant, and the envelope the transport posts and reads.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {
	public static final int VER11 = 110;

	/**
	 * The version is ignored and every envelope is SOAP 1.1; ksoap2 keeps it.
	 */
	public SoapEnvelope(int version) {
	}

	/** The whole SOAP 1.1 request, with the body that writeBody gives. */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xml.append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"");
		xml.append(" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
		writeBody(xml);
		return xml.append("</v:Body></v:Envelope>").toString();
	}

	/** Reads a reply envelope: a Fault in the Body throws, its first element goes to readBody (null when none). */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		int event;
		while ((event = p.next()) != XmlPullParser.START_TAG || !"Body".equals(p.getName())) {
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP Body in the reply");
		}
		while ((event = p.next()) != XmlPullParser.START_TAG) {
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
				readBody(null);
				return;
			}
		}
		if ("Fault".equals(p.getName())) {
			String reason = "";
			int depth = p.getDepth();
			while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
				if (p.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(p.getName()))
					reason = p.nextText();
			}
			// ksoap2 throws SoapFault, an IOException subclass; here it is a plain IOException.
			throw new IOException("SOAP fault: " + reason);
		}
		readBody(p);
	}

	protected void writeBody(StringBuilder xml) {
	}

	/** p stands on the start tag of the Body's first element, or is null when the Body is empty. */
	protected void readBody(XmlPullParser p) throws IOException, XmlPullParserException {
	}
}
