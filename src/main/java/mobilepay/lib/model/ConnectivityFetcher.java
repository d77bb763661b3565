/*
 * Checks device connectivity before fetching service info for a key and billing country, then
 * either hands a default service info straight to the callback or starts a ServiceRequest whose
 * result goes to a ServiceResponseHandler. A failed check reaches the callback's onFailure and
 * stops the fetch. The constructor needs a non-null context and listener; it keeps the application
 * context and reads SIM info once.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.text.TextUtils;

import payment.lib.DeviceUtils;
import payment.lib.ServiceException;
import payment.lib.ServiceRequest;

/**
 * This ServiceFetcher check the connectivity before accessing to something.
 */
public class ConnectivityFetcher implements ServiceFetcher {
	private final Context      appContext;
	final DeviceUtils.SimInfo simInfo;

	FetchCallback callback;

	/**
	 * Constructor.
	 * @param context context
	 * @param listener callback object
	 */
	public ConnectivityFetcher(Context context, FetchCallback listener) {
		if (listener == null || context == null) {
			throw new IllegalArgumentException("ServiceFetcherListener " +
					"cannot be null");
		}
		appContext = context.getApplicationContext();
		this.callback = listener;
		// SIM info is read once here and passed to every ServiceRequest, while checkConnectivity
		// reads it again on each call.
		this.simInfo = DeviceUtils.getSimInfo(appContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCallback(FetchCallback callback) {
		this.callback = callback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fetch(Context context, String key, String billingCountryISO) {
		try {
			checkConnectivity(context, key);
		} catch (final ServiceException e) {
			// With a null callback the exception is dropped, and nothing is fetched.
			if (callback != null) {
				callback.onFailure(e);
			}
			return;
		}
		// The default service is used only when the flag is on, the SIM is not ready, and a data
		// connection exists.
		if (Widget.useDefaultService
			&& !DeviceUtils.isSimReady(context)
			&& DeviceUtils.hasDataConnection(context)) {
			if (callback != null)
				callback.onSuccess(Widget.defaultServiceInfo(key, billingCountryISO));
		} else {
			new ServiceRequest(context).execute(new ServiceResponseHandler(this, context, key,
					billingCountryISO), key, billingCountryISO, simInfo);
		}
	}

	private void checkConnectivity(Context context, String key)
		throws ServiceException {
		if (DeviceUtils.isAirplaneModeOn(context)) {
			// Airplane mode is checked first, so it fails with code -72 before any service lookup.
			throw new ServiceException(true,
					-72, "Airplane mode is enabled.");
		}
		final String serviceId = LocalServiceFinder.findServiceId(context, key, DeviceUtils.getSimInfo(context));
		final boolean isMobilepaySupported = !TextUtils.isEmpty(serviceId);
		if (!DeviceUtils.hasDataConnection(context)) {
			// Without data, the fetch may go on only when the SIM is ready and a service id was
			// found; a ready SIM with an empty id still fails with -2.
			if (!DeviceUtils.isSimReady(context) || !isMobilepaySupported) {
				throw new ServiceException(true,
					-2, "no data connection.");
			}
		}
	}
}
