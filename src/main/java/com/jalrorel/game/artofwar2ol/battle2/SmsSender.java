package com.jalrorel.game.artofwar2ol.battle2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.jalrorel.game.artofwar2ol.AppCtrl;

import java.util.ArrayList;

/**
 * SMS sender.
 * 
 * It registers a {@link BroadcastReceiver} at runtime, sends SMS parts using
 * {@link SmsManager#sendMultipartTextMessage(String, String, ArrayList, ArrayList, ArrayList)},
 * waits for the sent callbacks, and returns whether every part succeeded.
 */
public final class SmsSender extends BroadcastReceiver
{

    /** Intent action broadcast when any SMS part is sent/not sent. */
    private static String SENT_ACTION = "SMS_SENT";

    /** Completion flag: 0 = waiting, 1 = success, 2 = failure. */
    private volatile int status = 0;
    /** How many parts are still waiting for a sent callback. */
    private volatile int pendingParts = 0;

    /** 
     * @param destination phone number
     * @param message not used; the text is taken from BattleScreen
     * @return true when all parts were sent successfully
     */
    public static boolean sendSms(String destination, String message)
    {
        boolean result;
        try
        {
            // Register a receiver for broadcast callbacks (sent/not sent) per part.
            SmsSender receiver = new SmsSender();
            // Receiver is registered before sending so no part's callback can be missed.
            AppCtrl.context.registerReceiver(receiver, new IntentFilter(SENT_ACTION));
            PendingIntent sentPending = PendingIntent.getBroadcast(AppCtrl.context, 0, new Intent(SENT_ACTION), 0);

            // The SMS body comes from BattleScreen.getKeyString(), not from the message parameter.
            String originator = BattleScreen.getKeyString();
            SmsManager smsManager = SmsManager.getDefault();

            // Split long messages across multiple SMS parts.
            ArrayList parts = smsManager.divideMessage(originator);
            receiver.pendingParts = parts.size();

            // One PendingIntent per part (all parts share the same callback intent).
            ArrayList sentIntents = new ArrayList();
            // All parts share one PendingIntent, so the receiver counts callbacks instead of
            // telling parts apart.
            for (int part = 0; part < receiver.pendingParts; part++)
            {
                sentIntents.add(sentPending);
            }

            // Send all parts.
            smsManager.sendMultipartTextMessage(destination, null, parts, sentIntents, null);

            // Block until the receiver reports success/failure for all parts.
            while (receiver.status == 0)
            {
                SystemClock.sleep(40L);
            }
            AppCtrl.context.unregisterReceiver(receiver);

            // 1 => success (all parts sent OK), otherwise failure.
            result = receiver.status == 1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /** Receives sent callbacks from the telephony stack. */
    @Override
    public final void onReceive(Context context, Intent callbackIntent)
    {
        synchronized (this)
        {
            // -1 is Activity.RESULT_OK; any other code fails the whole send at once.
            if (getResultCode() == -1) // RESULT_OK
            {
                pendingParts--;
                if (pendingParts <= 0)
                {
                    status = 1;
                }
            }
            else
            {
                status = 2;
            }
        }
    }
}
