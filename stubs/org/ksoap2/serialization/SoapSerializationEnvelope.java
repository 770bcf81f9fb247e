/*
 * Stands in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (the SOAP client library the
 * app calls): holds the request SoapObject and, after HttpTransportSE.call, the reply.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private SoapObject request;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		request = (SoapObject) soapObject;
	}

	/** The single child of the reply element: a SoapPrimitive for text, a SoapObject for structure, null when none. */
	public Object getResponse() {
		return response;
	}

	@Override
	protected void writeBody(StringBuilder xml) {
		request.write(xml, dotNet);
	}

	@Override
	protected void readBody(XmlPullParser p) throws IOException, XmlPullParserException {
		response = null;
		if (p == null)
			return;
		Object reply = SoapObject.read(p);
		if (reply instanceof SoapObject && ((SoapObject) reply).getPropertyCount() > 0)
			response = ((SoapObject) reply).getProperty(0);
	}
}
