package mobilepay.lib.model;

/**
 * Stops loading and detaches both clients from the widget's web view.
 */
class WebViewCleaner implements Runnable {
	final Widget.FortumoAndroid webView;

	WebViewCleaner(Widget.FortumoAndroid webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		Widget.FortumoAndroid
			.getWebView(webView).stopLoading();
		Widget.FortumoAndroid
			.getWebView(webView).setWebChromeClient(null);
		Widget.FortumoAndroid
			.getWebView(webView).setWebViewClient(null);
	}
}
