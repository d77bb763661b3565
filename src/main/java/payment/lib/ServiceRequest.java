/*
 * Runs as an AsyncTask: doInBackground gets the XML, from the server when online and saving it,
 * otherwise from the saved file. It returns either the string or the IOException, and
 * onPostExecute calls the matching listener method on the main thread. LocalServiceFinder reads
 * the same file.
 */
package payment.lib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mobilepay.lib.model.Widget;

/**
 * Fetches the service description of a key from the billing server and keeps it as the local
 * copy; without a data connection the local copy is read instead. Parameters: listener, key,
 * billing country ISO code and SimInfo.
 */
public class ServiceRequest extends AsyncTask<Object, Void, Object> {

    /**
     * Gets the description's XML, or the IOException that stopped it, on the main thread.
     */
    public interface Listener {
        void onResult(String xml);

        void onFailure(IOException exception);
    }

    private final Context context;
    private Listener listener;

    public ServiceRequest(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Stored here and read in onPostExecute; AsyncTask makes fields set in doInBackground
        // visible there.
        listener = (Listener) params[0];
        String key = (String) params[1];
        // encode throws on null, so a missing country is sent as an empty value.
        String country = params[2] == null ? "" : (String) params[2];
        DeviceUtils.SimInfo simInfo = (DeviceUtils.SimInfo) params[3];
        File localCopy = localCopy(context, key);
        try {
            if (!DeviceUtils.hasDataConnection(context)) {
                // Offline without a saved copy this throws NoSuchFileException, which reaches
                // onFailure.
                return new String(Files.readAllBytes(localCopy.toPath()), StandardCharsets.UTF_8);
            }
            // With key coins, country EE and SIM 24801, this requests
            // service/coins?country=EE&mcc=248&mnc=01.
            String xml = get(Widget.serverUrl + "service/" + encode(key) + "?country=" + encode(country)
                    + "&mcc=" + encode(simInfo.getMccText()) + "&mnc=" + encode(simInfo.getMncText()));
            // Saved before returning, so the next offline read gets this answer. A failed write
            // fails the whole request, even though the XML was fetched.
            Files.write(localCopy.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            return xml;
        } catch (IOException e) {
            // Returned rather than thrown, so that onPostExecute can tell it apart from the XML by
            // its type.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof IOException) {
            listener.onFailure((IOException) result);
        } else {
            listener.onResult((String) result);
        }
    }

    /**
     * The body of an HTTP GET; an answer other than 200 is an IOException.
     */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The body is decoded as UTF-8 whatever the response declares, and the disconnect in
        // finally runs on failure too.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file that keeps the key's last fetched description.
     */
    public static File localCopy(Context context, String key) {
        // Lives in the app's private files directory, named after the key: coins gives coins.xml.
        return new File(context.getFilesDir(), key + ".xml");
    }

    static String encode(String value) {
        // Form encoding, so a space becomes a plus sign.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
