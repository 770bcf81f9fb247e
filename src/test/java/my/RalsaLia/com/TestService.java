package my.RalsaLia.com;

import java.io.IOException;

import android.content.Context;

import standin.ServiceStandIn;

/**
 * Test helper: one service stand-in (stubs/standin) per JVM on a free loopback port with the shipped seed data
 * (stubs/standin/seed.txt), started on first use and set as the JVM's http proxy, and the prefs of a phone registered
 * to it.
 */
public final class TestService {
	private static ServiceStandIn server;

	private TestService() {
	}

	/** The running stand-in; its store holds what the app has sent. */
	public static synchronized ServiceStandIn server() {
		if (server == null) {
			try {
				server = ServiceStandIn.start(0, "stubs/standin/seed.txt");
				// the code's fixed outside addresses reach the stand-in through the proxy settings
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(server.port()));
			} catch (IOException e) {
				throw new IllegalStateException("service stand-in did not start", e);
			}
		}
		return server;
	}

	public static int port() {
		return server().port();
	}

	/** Writes prefs setxml as the registration screen leaves them for a phone registered with this account. */
	public static void registerPhone(Context context, String userId, String password) {
		context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit()
				.putString("row1", "127.0.0.1")
				.putString("row2", String.valueOf(port()))
				.putString("row3", userId)
				.putString("row4", password)
				.putString("row5", "1")
				.commit();
	}
}
