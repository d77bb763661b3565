/*
 * Shows one fetch end to end under Robolectric. A local server holds a description, the shadow SIM
 * supplies mcc and mnc, and ConnectivityFetcher reports to a callback. The test pumps the main
 * looper until the callback runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import java.io.IOException;

import billing.BillingServer;
import mobilepay.lib.model.ConnectivityFetcher;
import mobilepay.lib.model.FetchCallback;
import mobilepay.lib.model.PriceInfo;
import mobilepay.lib.model.ServiceInfo;
import mobilepay.lib.model.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app's part: fetch the service of the SIM's network from the billing server and show its prices.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private boolean done;

    @Test
    public void run() throws Exception {
        BillingServer server = new BillingServer();
        // A description with one country for mcc 248 and two prices that apply to all operators.
        server.put("/service/coins", "<services_api_response version=\"8.0\"><status code=\"0\"/>"
                + "<service id=\"coins\"><countries><country><mcc_codes><mcc code=\"248\"/></mcc_codes><prices>"
                + "<price amount=\"0.99\" currency=\"EUR\"><message_profile all_operators=\"true\" keyword=\"COINS\" shortcode=\"1311\"/></price>"
                + "<price amount=\"2.99\" currency=\"EUR\"><message_profile all_operators=\"true\" keyword=\"COINS3\" shortcode=\"1311\"/></price>"
                + "</prices></country></countries></service></services_api_response>");
        // serverUrl must end in a slash, because service/ is appended to it.
        Widget.serverUrl = "http://127.0.0.1:" + server.start() + "/";
        Application app = RuntimeEnvironment.getApplication();
        // 24801 gives a SimInfo of mcc 248 and mnc 01, which the request sends and which matches
        // the country's mcc 248.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("24801");

        new ConnectivityFetcher(app, new FetchCallback() {
            public void onSuccess(ServiceInfo service) {
                for (Object o : service.getPrices()) {
                    PriceInfo price = (PriceInfo) o;
                    // If the country matches, the first line reads 0.99 EUR: send COINS to 1311.
                    System.out.println(price.getAmount() + " " + price.getCurrency() + ": send "
                            + price.getKeyword() + " to " + price.getShortcode());
                }
                done = true;
            }

            public void onFailure(IOException exception) {
                System.out.println("failed: " + exception);
                done = true;
            }
        }).fetch(app, "coins", "EE");
        // The callback sets done from the main looper, so each round idles it; 100 rounds of 50 ms
        // give up after about 5 seconds.
        for (int i = 0; i < 100 && !done; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Runs even when done never turned true.
        server.stop();
    }
}
