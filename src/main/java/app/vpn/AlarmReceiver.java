/*
 * Runs two alarm-driven jobs and schedules the alarms that trigger them. On the half-daily
 * broadcast it logs, sends an analytics report at most once per calendar day (tracked by a stored
 * timestamp), then asks the reminder and protection-log managers to act. The other action shows an
 * update notification. scheduleAlarm and cancelAlarm build identical intents (same class, same
 * action, request code 1), so a cancel matches the pending broadcast that a schedule created, and
 * scheduleDailyEvent installs the repeating half-daily alarm only if none is pending.
 */
package app.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class AlarmReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      if("com.telteno.freedome.vpn.security.privacy.android.HALF_DAILY_EVENT".equals(intent.getAction())) {
         AppLog.LogSink logReceiver = AppLog.sink;
         if(logReceiver != null) {
            logReceiver.log(3, "AlarmReceiver", "half-daily");
         }

         // A stored value of 0 falls on 1970, so isToday is false and the first run always sends
         // the report; the timestamp written afterwards makes later runs on the same day skip it.
         long lastEvent = AppController.getSettings().getLong("LastDailyEvent", 0L);
         if(!DateUtils.isToday(lastEvent)) {
            AnalyticsCore.sendReport();
            AppController.getSettingsEditor().putLong("LastDailyEvent", System.currentTimeMillis()).apply();
         }

         ReminderManager.getInstance(context).tryShowReminder();
         ProtectionLogManager.getInstance().refresh();
      } else if("ProtectionLogUpdateNotification".equals(intent.getAction())) {
         TrackerMapActivity.showUpdateNotification(context);
      }

   }

   public static void scheduleAlarm(Context context, String action, long interval) {
      // A zero or negative interval cancels any pending alarm for this action instead of
      // scheduling one.
      if(interval > 0L) {
         AlarmManager mgr = (AlarmManager)context.getSystemService("alarm");
         if(mgr != null) {
            long alarmTime = TimeUtil.now() + interval;
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 201326592);
            mgr.set(3, alarmTime, pendingIntent);
         }
      } else {
         cancelAlarm(context, action);
      }

   }

   public static void cancelAlarm(Context context, String action) {
      AlarmManager mgr = (AlarmManager)context.getSystemService("alarm");
      if(mgr != null) {
         Intent intent = new Intent(context, AlarmReceiver.class);
         intent.setAction(action);
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 201326592);
         mgr.cancel(pendingIntent);
         // Cancelling the PendingIntent as well as the alarm means a later lookup with the same
         // intent no longer finds it.
         pendingIntent.cancel();
      }

   }

   public static void scheduleDailyEvent(Context context) {
      AlarmManager mgr = (AlarmManager)context.getSystemService("alarm");
      if(mgr != null) {
         Intent intent = new Intent(context, AlarmReceiver.class);
         intent.setAction("com.telteno.freedome.vpn.security.privacy.android.HALF_DAILY_EVENT");
         boolean alreadyScheduled;
         // This probe returns null rather than creating a PendingIntent, so it only detects a
         // half-daily broadcast that is already registered, and a repeat call does not stack a
         // second alarm.
         if(PendingIntent.getBroadcast(context, 1, intent, 603979776) != null) {
            alreadyScheduled = true;
         } else {
            alreadyScheduled = false;
         }

         if(!alreadyScheduled) {
            // The first run comes 900000 ms (15 minutes) from now, then every 43200000 ms (12
            // hours), and the system may shift the exact times.
            long alarmTime = TimeUtil.now() + 900000L;
            Intent uninterestingIntent = new Intent(context, AlarmReceiver.class);
            uninterestingIntent.setAction("com.telteno.freedome.vpn.security.privacy.android.HALF_DAILY_EVENT");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, uninterestingIntent, 201326592);
            mgr.setInexactRepeating(3, alarmTime, 43200000L, pendingIntent);
         }
      }

   }
}
