/*
 * Runs one status call per execute in the background and gives the updated payment to its listener
 * on the main thread. ThreadedBillingWorker also calls requestStatus directly in its polling loop.
 */
package payment.lib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mobilepay.lib.model.Payment;
import mobilepay.lib.model.ServiceInfo;
import mobilepay.lib.model.Widget;

/**
 * Asks the billing server for a payment's status and reads the answer into the payment.
 */
public class StatusRequest extends AsyncTask<Payment, Void, Payment> {

    /**
     * Gets the payment once its status has been read; not called when the request fails.
     */
    public interface Listener {
        void onResult(Payment p);
    }

    private final Context context;
    private final Listener listener;

    public StatusRequest(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Payment doInBackground(Payment... payments) {
        try {
            // No extra parameters, so the query stays empty.
            requestStatus(context, payments[0], null);
            return payments[0];
        } catch (IOException e) {
            // The failure is logged and null returned, so onPostExecute skips the listener.
            Log.exception(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Payment payment) {
        if (payment != null) {
            listener.onResult(payment);
        }
    }

    /**
     * One status call: GET status/paymentCode with the parameters as its query, read by
     * PaymentActionParser into the payment.
     */
    public static void requestStatus(Context context, Payment payment, Map<?, ?> parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<?, ?> entry : parameters.entrySet()) {
                // & goes only between entries, in the map's iteration order. Keys and values are
                // encoded after String.valueOf, so a null value is sent as the text null.
                query.append(query.length() == 0 ? "" : "&")
                        .append(ServiceRequest.encode(String.valueOf(entry.getKey()))).append('=')
                        .append(ServiceRequest.encode(String.valueOf(entry.getValue())));
            }
        }
        // With parameters msisdn=3725 and payment code 5, this asks for status/5?msisdn=3725. With
        // no parameters, or null, the URL ends in a bare question mark.
        String xml = ServiceRequest.get(Widget.serverUrl + "status/" + payment.getPaymentCode() + "?" + query);
        // A throwaway ServiceInfo holding only the service id, for the parser. After parsing, only
        // the payment keeps the result.
        ServiceInfo service = new ServiceInfo(payment.getServiceId(), null);
        new PaymentActionParser(context, service, payment)
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
