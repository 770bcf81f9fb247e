package my.RalsaLia.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ServiceStandIn;

/** checkServerConnection.serverConnection(host): the service's port is fixed at 8888 in its code. */
public class CheckServerConnectionTest {

	@Test
	public void trueWhileTheServiceAnswersOnItsPortFalseWhenNothingDoes() throws Exception {
		// The port cannot be passed to serverConnection, so the test fails if 8888 is already in
		// use.
		ServiceStandIn service = ServiceStandIn.start(8888, "stubs/standin/seed.txt");
		try {
			assertTrue(new checkServerConnection().serverConnection("127.0.0.1"));
			assertTrue(new checkServerConnection().serverConnection("http://127.0.0.1"));
		} finally {
			service.stop();
		}
		assertFalse(new checkServerConnection().serverConnection("127.0.0.1"));
	}
}
