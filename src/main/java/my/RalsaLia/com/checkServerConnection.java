/*
 * Probes a fixed web service path on port 8888 of a given host over HTTP and reports whether it
 * answers HTTP 200.
 */
package my.RalsaLia.com;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class checkServerConnection {
	
	public boolean serverConnection(String str_url) {
		boolean status = false;
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http://" + str_url.replace("http://", "") + ":8888/WebService/Service.asmx");
			connection = (HttpURLConnection) url.openConnection();
			// 30-second connect timeout; URL and I/O errors are printed and return false.
			connection.setConnectTimeout(30000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				status = true;
			else
				status = false;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return status;
	}
}
