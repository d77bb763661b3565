/*
 * Reads the file that ServiceRequest last saved for the key and parses it for the given SIM. It
 * returns only the service id and lets no IOException out.
 */
package mobilepay.lib.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import payment.lib.DeviceUtils;
import payment.lib.ServiceInfoParser;
import payment.lib.ServiceRequest;

/**
 * Looks up a key's service in the local copy of its description.
 */
class LocalServiceFinder {

	/**
	 * @return the id that the local copy for the key parses to for the SIM, else null
	 */
	static String findServiceId(Context context, String key, DeviceUtils.SimInfo sim) {
		// try-with-resources closes the stream. A missing file throws FileNotFoundException, and
		// that or any other IOException ends in null.
		try (InputStream in = new FileInputStream(ServiceRequest.localCopy(context, key))) {
			ServiceInfo info = new ServiceInfoParser(context, key, null, sim).parse(in);
			// A null parse result also gives null, so callers see the same answer for every
			// failure.
			return info == null ? null : info.getServiceId();
		} catch (IOException e) {
			return null;
		}
	}
}
