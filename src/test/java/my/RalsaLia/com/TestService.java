package my.RalsaLia.com;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;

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
		// Started lazily under the class lock, so concurrent first calls still start only one
		// service.
		if (server == null) {
			try {
				// Port 0 takes any free loopback port.
				server = ServiceStandIn.start(0, "stubs/standin/seed.txt");
				// the code's fixed outside addresses reach the stand-in through the proxy settings
				System.setProperty("http.proxyHost", "127.0.0.1");
				// These properties are set once, when the service starts. A test that clears them
				// must put them back.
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
		// commit writes synchronously, so the screen started next reads these values.
		context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit()
				.putString("row1", "127.0.0.1")
				.putString("row2", String.valueOf(port()))
				.putString("row3", userId)
				.putString("row4", password)
				.putString("row5", "1")
				.commit();
	}

	/** Makes the phone one without a mobile radio (a wifi-only tablet), online through wifi. */
	public static void wifiOnly(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A null mobile entry makes the phone report no mobile network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Whether every thread running code of the classes (or of their inner classes) ends within 10 s. */
	public static boolean threadsEnd(Class<?>... owners) {
		long deadline = System.currentTimeMillis() + 10000;
		while (running(owners)) {
			if (System.currentTimeMillis() > deadline)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted wait counts as "not ended".
				return false;
			}
		}
		return true;
	}

	private static boolean running(Class<?>... owners) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				for (Class<?> owner : owners)
					if (frame.getClassName().equals(owner.getName()) || frame.getClassName().startsWith(owner.getName() + "$"))
						return true;
		return false;
	}

	/**
	 * Points the registered phone at the https address of a plain socket on this machine, runs start, and tells whether
	 * the first bytes the screen sends there within 10 s open a TLS handshake; then lets the screen's threads end on the
	 * closed connection and their answer reach it.
	 */
	public static boolean sendsTls(Context context, Class<?> screen, Runnable start) throws IOException {
		boolean tls;
		// The socket is closed when the block ends, so the screen's connection fails and its
		// threads can finish.
		try (ServerSocket socket = new ServerSocket(0)) {
			// Only the address and port change. Account rows from the earlier registration stay.
			context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row1", "https://127.0.0.1")
					.putString("row2", String.valueOf(socket.getLocalPort())).commit();
			// accept waits at most 10 s. If nothing connects, the answer is false.
			socket.setSoTimeout(10000);
			start.run();
			try (Socket client = socket.accept()) {
				// A TLS record starts with its content type, 0x16 for a handshake. Plain HTTP
				// starts with a letter, and a closed stream reads -1; both give false.
				tls = client.getInputStream().read() == 0x16;
			} catch (SocketTimeoutException e) {
				tls = false;
			}
		}
		// The result of threadsEnd is ignored here. The idle then delivers the threads' failure
		// answers within this test.
		threadsEnd(screen);
		shadowOf(Looper.getMainLooper()).idle();
		return tls;
	}
}
