/*
 * Sends a text message as one or more SMS parts and blocks the calling thread until the outcome is
 * known. sendSms registers a fresh instance as a receiver for the sent action, gives each part the
 * same PendingIntent, then polls resultCode. onReceive runs as each sent report arrives, counts
 * down pendingParts and sets resultCode to 1 after the last success or 2 on any failure.
 */
package com.jalrorel.game.artofwar2ol.battle;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.jalrorel.game.artofwar2ol.AppCtrl;

import java.util.ArrayList;

public final class SmsSender
extends BroadcastReceiver {
    private static String SENT_ACTION = "SMS_SENT";
    /**
     * 0 means still waiting, 1 means all parts were sent and 2 means a part failed; sendSms spins
     * until it leaves 0.
     */
    private volatile int resultCode = 0;
    private volatile int pendingParts = 0;

    public static boolean sendSms(String number, String text) {
        boolean sent;
        try {
            SmsSender smsSender = new SmsSender();
            AppCtrl.context.registerReceiver(smsSender, new IntentFilter(SENT_ACTION));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppCtrl.context, 0, new Intent(SENT_ACTION), 0);
            // the message body comes from the map view, not from the second argument
            String message = BattleMapView.getSmsText();
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            // Set before sending so that onReceive counts down from the real number of parts; for
            // example, 3 parts need 3 successful reports.
            smsSender.pendingParts = parts.size();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            for (int i = 0; i < smsSender.pendingParts; ++i) {
                sentIntents.add(pendingIntent);
            }
            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            // wait until every part has been reported or one has failed
            while (smsSender.resultCode == 0) {
                SystemClock.sleep(40L);
            }
            AppCtrl.context.unregisterReceiver(smsSender);
            sent = smsSender.resultCode == 1;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            sent = false;
        }
        return sent;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SmsSender smsSender = this;
        synchronized (smsSender) {
            // -1 is Activity.RESULT_OK; any other result code ends the wait as a failure at once.
            if (this.getResultCode() == -1) {
                --this.pendingParts;
                if (this.pendingParts > 0) {
                    return;
                }
                this.resultCode = 1;
            } else {
                this.resultCode = 2;
            }
            return;
        }
    }
}
