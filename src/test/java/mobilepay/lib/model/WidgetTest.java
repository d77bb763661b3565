/*
 * Tests that Widget.FortumoAndroid loads the given URL into its WebView and that close() detaches
 * both the WebView client and the chrome client.
 */
package mobilepay.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void webViewOpensAPageAndCloseDetachesItsClients() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Widget.FortumoAndroid widget = new Widget.FortumoAndroid(activity);
		activity.setContentView(Widget.FortumoAndroid.getWebView(widget));
		widget.open("http://pay.test/5");
		ShadowWebView view = shadowOf(Widget.FortumoAndroid.getWebView(widget));
		assertEquals("http://pay.test/5", view.getLastLoadedUrl());
		assertNotNull(view.getWebViewClient());

		widget.close();
		// The detaching is asserted only after the main looper runs, so work that close posts
		// there has finished.
		ShadowLooper.idleMainLooper();
		assertNull(view.getWebViewClient());
		assertNull(view.getWebChromeClient());
	}
}
