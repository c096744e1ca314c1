/*
 * Sends text by SMS as a multipart message and blocks until the platform reports the outcome.
 * sendSms registers a fresh receiver for one action, gives the same broadcast intent for every
 * part, then polls every 40 ms. onReceive, on the broadcast thread, counts successful parts down
 * and sets status to 1 when all are sent or to 2 on any failure, which ends the poll.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.jalrorel.game.artofwar2ol.AppCtrl;

import java.util.ArrayList;

public final class SmsSender extends BroadcastReceiver
{
   /**
    * Used for both the filter and the intent, so this receiver gets each part's result.
    */
   private static String SMS_SENT_ACTION = "SMS_SENT";
   /**
    * 0 while waiting, 1 when all parts are sent, 2 after a failure; volatile so the polling thread
    * sees changes made in onReceive.
    */
   private volatile int status = 0;
   private volatile int remainingParts = 0;

   public static boolean sendSms(String number, String message)
   {
      boolean succeeded;
      try
      {
         SmsSender receiver = new SmsSender();
         AppCtrl.context.registerReceiver(
                 receiver,
                 new IntentFilter(SMS_SENT_ACTION));

         Intent sentIntent = new Intent(SMS_SENT_ACTION);
         PendingIntent pendingIntent = PendingIntent.getBroadcast(
                 AppCtrl.context, 0, sentIntent, 0);

         // The text sent is built here by BattleScene.buildSmsText.
         message = BattleScene.buildSmsText();
         SmsManager sms = SmsManager.getDefault();
         ArrayList<String> parts = sms.divideMessage(message);
         receiver.remainingParts = parts.size();
         ArrayList<PendingIntent> sentIntents =
                 new ArrayList<>();

         // One intent entry per part, so a result broadcast comes for each part.
         for (int j = 0; j < receiver.remainingParts; j++)
         {
            sentIntents.add(pendingIntent);
         }

         sms.sendMultipartTextMessage(number, null, parts, sentIntents, null);

         // wait until every part is reported sent or one fails
         while (receiver.status == 0)
         {
            SystemClock.sleep(40L);
         }

         AppCtrl.context.unregisterReceiver(receiver);
         // Any exception in these steps gives false instead.
         succeeded = receiver.status == 1;

      }
      catch (Exception e)
      {
         e.printStackTrace();
         succeeded = false;
      }

      return succeeded;
   }

   @Override
   public final void onReceive(Context context, Intent intent)
   {
      synchronized (this)
      {
         if (getResultCode() == Activity.RESULT_OK)
         {
            --this.remainingParts;
            // With three parts, three successful results count 2, 1, 0 and only the last sets
            // success.
            if (this.remainingParts <= 0)
            {
               this.status = 1;
            }
         }
         else
         {
            this.status = 2;
         }

      }
   }
}
