/*
 * Tests ConnectivityFetcher against a local BillingServer. It should fetch a service description,
 * save it as svc.xml in the app's files directory, fall back to that copy when there is no data
 * connection, and report failures through the callback. Each test points the static
 * Widget.serverUrl at a fresh server on a free port and sets up a ready SIM of operator 24801.
 * fetch() then runs the main looper until the callback has set result. Widget.useDefaultService is
 * static, so tearDown clears it after the test that sets it.
 */
package mobilepay.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;

import billing.BillingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import payment.lib.ServiceException;
import payment.lib.ServiceInfoParserTest;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityFetcherTest {
	/**
	 * One country with MCC 248, which matches the first three digits of the SIM operator set by
	 * setSim. It holds the single 1.50 EUR operator price, whose MNC 1 matches the rest of that
	 * operator code.
	 */
	static final String DESCRIPTION = ServiceInfoParserTest.description(ServiceInfoParserTest.country("",
			248, "<prices>" + ServiceInfoParserTest.OPERATOR_PRICE + "</prices>"));

	private final Application app = RuntimeEnvironment.getApplication();
	private final BillingServer server = new BillingServer();
	/**
	 * Holds the ServiceInfo or the IOException passed to the callback. Null means no answer yet,
	 * so a test that fetches twice must clear it between the calls, as
	 * failsWithoutDataOrInAirplaneMode does.
	 */
	private Object result;

	@Before
	public void setUp() throws IOException {
		Widget.serverUrl = "http://127.0.0.1:" + server.start() + "/";
		setSim(app, TelephonyManager.SIM_STATE_READY);
	}

	@After
	public void tearDown() {
		server.stop();
		Widget.useDefaultService = false;
	}

	static void setSim(Context context, int state) {
		TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimOperator("24801");
		shadowOf(telephony).setSimState(state);
	}

	private void dropDataConnection() {
		// A null active network is how these tests model having no data connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private Object fetch() throws InterruptedException {
		new ConnectivityFetcher(app, new FetchCallback() {
			public void onFailure(IOException exception) {
				result = exception;
			}

			public void onSuccess(ServiceInfo serviceInfo) {
				result = serviceInfo;
			}
		}).fetch(app, "svc", "EE");
		// Wait.until idles the main looper before each check, so a callback posted there also
		// runs; the test fails after about ten seconds without an answer.
		Wait.until(() -> result != null);
		return result;
	}

	@Test
	public void fetchesTheServiceFromTheBillingServer() throws Exception {
		server.put("/service/svc", DESCRIPTION);

		ServiceInfo service = (ServiceInfo) fetch();

		assertEquals(new BigDecimal("1.50"), ((PriceInfo) service.getPrices().get(0)).getAmount());
		// The fetched description must be stored byte for byte, since the next test reads exactly
		// this file back.
		assertEquals(DESCRIPTION, new String(Files.readAllBytes(new File(app.getFilesDir(), "svc.xml").toPath())));
	}

	@Test
	public void readsTheLocalCopyWithoutData() throws Exception {
		// No answer is put on the server here, so with data dropped the one price can only come
		// from this file.
		Files.write(new File(app.getFilesDir(), "svc.xml").toPath(), DESCRIPTION.getBytes());
		dropDataConnection();

		assertEquals(1, ((ServiceInfo) fetch()).getPrices().size());
	}

	@Test
	public void failsWithoutDataOrInAirplaneMode() throws Exception {
		dropDataConnection();
		// With no data the code is -2. In the second fetch data is still dropped and airplane mode
		// is also on, and the code is -72, so the airplane mode case is reported ahead of the
		// no-data case.
		assertEquals(-2, ((ServiceException) fetch()).getCode());

		result = null;
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertEquals(-72, ((ServiceException) fetch()).getCode());
	}

	@Test
	public void givesTheDefaultServiceWhenTheSimIsNotReady() throws Exception {
		// With an absent SIM and this flag set, the service comes back with the id and country
		// passed to fetch, although nothing was put on the server.
		Widget.useDefaultService = true;
		setSim(app, TelephonyManager.SIM_STATE_ABSENT);

		ServiceInfo service = (ServiceInfo) fetch();

		assertEquals("svc", service.getServiceId());
		assertEquals("EE", service.getBillingCountry());
	}

	@Test
	public void failsWhenTheServerHasNoDescription() throws Exception {
		// Nothing is put, so the stub server answers 404 for /service/svc and the callback
		// receives an IOException.
		assertTrue(fetch() instanceof IOException);
	}
}
