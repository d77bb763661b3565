/*
 * Stops the widget's web view loading and detaches its chrome and view clients when run.
 */
package mobilepay.lib.model;

class WebViewCleaner implements Runnable {
	final Widget.FortumoAndroid view;

	WebViewCleaner(Widget.FortumoAndroid view) {
		this.view = view;
	}

	@Override
	public void run() {
		Widget.FortumoAndroid
			.getWebView(view).stopLoading();
		Widget.FortumoAndroid
			.getWebView(view).setWebChromeClient(null);
		Widget.FortumoAndroid
			.getWebView(view).setWebViewClient(null);
	}
}
