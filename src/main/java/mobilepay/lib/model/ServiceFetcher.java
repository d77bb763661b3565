/*
 * Contract for fetching a key's service description for a billing country and delivering it to a
 * callback.
 */
package mobilepay.lib.model;

import android.content.Context;

/**
 * Fetches the {@link ServiceInfo} of a key and hands it to its {@link FetchCallback}.
 */
public interface ServiceFetcher {

	void setCallback(FetchCallback callback);

	void fetch(Context context, String key, String billingCountryISO);
}
