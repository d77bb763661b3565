/*
 * Static settings shared across the library, a factory for a default service without prices, and a
 * holder for the web view that shows payment pages.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Settings of the library, and the web view that shows payment pages.
 */
public class Widget {
	/**
	 * When on, a device whose SIM is not ready gets the default service while data is available.
	 */
	public static boolean useDefaultService;

	/**
	 * The billing server's base address, ending in a slash.
	 */
	public static String serverUrl = "http://localhost:8080/";

	/**
	 * Only the service id, which is the key, and the billing country are set. With no prices,
	 * DirectBillingTask would fail such a payment at once.
	 */
	public static ServiceInfo defaultServiceInfo(String key, String billingCountryISO) {
		ServiceInfo info = new ServiceInfo(key, null);
		info.setBillingCountry(billingCountryISO);
		return info;
	}

	/**
	 * A web view with its page and browser clients.
	 */
	public static class FortumoAndroid {
		private final WebView webView;

		/**
		 * A WebView must be created and used on the main thread.
		 */
		public FortumoAndroid(Context context) {
			webView = new WebView(context);
			webView.setWebViewClient(new WebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
		}

		public void open(String url) {
			webView.loadUrl(url);
		}

		/**
		 * Stops loading and detaches both clients on the view's thread.
		 */
		public void close() {
			// post queues the cleaner on the view's thread, so close may be called from another
			// thread.
			webView.post(new WebViewCleaner(this));
		}

		static WebView getWebView(FortumoAndroid view) {
			return view.webView;
		}
	}
}
