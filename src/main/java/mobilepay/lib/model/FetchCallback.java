package mobilepay.lib.model;

import java.io.IOException;

/**
 * implement this interface to listen {@link ConnectivityFetcher}.
 */
public interface FetchCallback {

	/**
	 * notify when an error occurred.
	 * 
	 * @param exception
	 *            detail of the error
	 */
	void onFailure(IOException exception);

	/**
	 * notify with the fetched {@link ServiceInfo}.
	 * 
	 * @param serviceInfo
	 *            the fetched service info
	 */
	void onSuccess(ServiceInfo serviceInfo);
}
