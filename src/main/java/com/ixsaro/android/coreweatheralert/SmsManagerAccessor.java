/*
 * Sends a text message and reports its progress to the user with toasts. handleSms wraps the send
 * in two broadcast PendingIntents, one fired when the message leaves the device and one when
 * delivery is reported. It registers a one-shot receiver for each on the application context
 * before calling SmsManager, so results that arrive later are still caught.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsManagerAccessor {
    /**
     * Used only to reach the application context for registering receivers and showing toasts.
     */
    private Context context;

    public SmsManagerAccessor(Context ctx) {
        context = ctx;
    }

    /**
     * <b>handleSms</b>
     * <br>public void handleSms(String num, String msg)
     * <p>Encapsulates all the handling information into a single method.
     * @param num
     * @param msg
     */
    public void handleSms(String num, String msg) {
        // These action strings must match the IntentFilters below, otherwise the receivers would
        // never see the sent and delivered results.
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Request code 0 with no flags means repeated calls get a PendingIntent for the same
        // action, so each firing reaches every receiver currently registered for it.
        PendingIntent sentPi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(SENT), 0);

        PendingIntent deliveredPi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(DELIVERED), 0);

        // A new pair of receivers is registered with the application on every call; each one
        // unregisters itself once its result arrives.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is the one attached when sentPi fires; codes not listed here
                // show no toast but still unregister the receiver.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "Alert SMS sent",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "Could not send alert SMS (General Failure)",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "Could not send alert SMS (No Service)",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "Could not send alert SMS (Radio is off)",
                                Toast.LENGTH_LONG).show();
                        break;
                }
                SmsManagerAccessor.this.context.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivery reports only distinguish success from cancellation; any other code
                // shows nothing apart from unregistering.
                switch (getResultCode()){
                    case Activity.RESULT_OK:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(SmsManagerAccessor.this.context.getApplicationContext(), "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                SmsManagerAccessor.this.context.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));
        SmsManager sms = SmsManager.getDefault();
        try {
            // A null service centre address selects the default one; sentPi and deliveredPi carry
            // the outcome back to the receivers above.
            sms.sendTextMessage(num, null, msg, sentPi, deliveredPi);
        } catch (Exception e) {
            // Only exceptions thrown by the call itself land here; failures reported later arrive
            // through the sent receiver instead.
            Toast.makeText(context.getApplicationContext(), "SMS not delivered (network error)", Toast.LENGTH_LONG).show();
        }
    }

}
