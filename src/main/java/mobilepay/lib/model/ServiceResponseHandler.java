/*
 * Receives the XML of a ServiceRequest and parses it for the fetcher's SIM. It routes exactly one
 * outcome to the fetcher's callback: the parsed description or the IOException.
 */
package mobilepay.lib.model;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import payment.lib.ServiceException;
import payment.lib.ServiceInfoParser;
import payment.lib.ServiceRequest;

/**
 * Parses the service description that a {@link ServiceRequest} brought for the fetcher's SIM
 * and reports it to the fetcher's callback.
 */
class ServiceResponseHandler implements ServiceRequest.Listener {
	private final ConnectivityFetcher fetcher;
	private final Context context;
	private final String key;

	ServiceResponseHandler(ConnectivityFetcher fetcher, Context context, String key, String billingCountryISO) {
		this.fetcher = fetcher;
		this.context = context;
		this.key = key;
	}

	@Override
	public void onResult(String xml) {
		try {
			// fetcher.simInfo and fetcher.callback are read when the result arrives, not when the
			// handler is built.
			ServiceInfo info = new ServiceInfoParser(context, key, null, fetcher.simInfo)
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			if (info == null) {
				// ServiceException is an IOException, so the catch below sends this to onFailure
				// just like a read error.
				throw new ServiceException(true, -5, "Service description could not be parsed");
			}
			// Without a callback, the result is dropped.
			if (fetcher.callback != null)
				fetcher.callback.onSuccess(info);
		} catch (IOException e) {
			onFailure(e);
		}
	}

	@Override
	public void onFailure(IOException exception) {
		if (fetcher.callback != null)
			fetcher.callback.onFailure(exception);
	}
}
