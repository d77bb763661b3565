/*
 * A broadcast receiver that unpacks the incoming SMS PDUs from the intent and forwards each
 * message's body to its listener.
 */
package mobilepay.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands the body of each incoming SMS to its listener.
 */
public class SmsReceiver extends BroadcastReceiver {

	public interface Listener {
		void onSmsReceived(String body);
	}

	private final Listener listener;

	public SmsReceiver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// One call per PDU, in the intent's order, so the parts of a long SMS arrive as separate
		// bodies.
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			listener.onSmsReceived(message.getMessageBody());
		}
	}
}
