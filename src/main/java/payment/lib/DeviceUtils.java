/*
 * Static reads of the telephony, connectivity and settings services. SimInfo splits the SIM
 * operator code into the country and network parts that service requests send.
 */
package payment.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * SIM and connectivity state of the device.
 */
public class DeviceUtils {

    /**
     * Country (mcc) and network (mnc) codes of the SIM operator; 0 and empty texts without a SIM.
     */
    public static class SimInfo {
        private final String mccText;
        private final String mncText;

        SimInfo(String simOperator) {
            // The first three characters are the mcc and the rest the mnc, so 24801 gives 248 and
            // 01. At least four characters are needed, and an empty operator, as without a SIM,
            // leaves both texts empty.
            boolean known = simOperator != null && simOperator.length() > 3;
            mccText = known ? simOperator.substring(0, 3) : "";
            mncText = known ? simOperator.substring(3) : "";
        }

        public int getMcc() {
            // Empty reads as 0, and non-digits throw NumberFormatException. An mnc of 01 becomes
            // 1, so the texts keep leading zeros that the ints drop.
            return mccText.isEmpty() ? 0 : Integer.parseInt(mccText);
        }

        public int getMnc() {
            return mncText.isEmpty() ? 0 : Integer.parseInt(mncText);
        }

        public String getMccText() {
            return mccText;
        }

        public String getMncText() {
            return mncText;
        }
    }

    public static SimInfo getSimInfo(Context context) {
        return new SimInfo(telephony(context).getSimOperator());
    }

    public static boolean isSimReady(Context context) {
        // Only SIM_STATE_READY counts; absent, locked and unknown states do not.
        return telephony(context).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean hasDataConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active, which counts as no connection.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which means off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
