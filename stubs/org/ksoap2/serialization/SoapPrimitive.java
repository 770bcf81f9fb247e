/*
 * Stands in for org.ksoap2.serialization.SoapPrimitive of ksoap2-android (the SOAP client library the app calls):
 * a reply element holding only text; toString() gives the text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
