/*
 * Stands in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (the SOAP client library the app calls):
 * posts the envelope as SOAP 1.1 XML over HttpURLConnection and reads the reply into it with XmlPullParser.
 * An HTTP status other than 200 or a SOAP fault throws IOException.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	public boolean debug;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] body = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			c.setFixedLengthStreamingMode(body.length);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			int status = c.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream();
			if (in != null && String.valueOf(c.getContentType()).contains("xml")) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser p = factory.newPullParser();
				p.setInput(in, null);
				envelope.parse(p);
			}
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " from " + url);
		} finally {
			c.disconnect();
		}
	}

	/** Nothing is kept between calls: each call opens and closes its own connection. */
	public void reset() {
	}
}
