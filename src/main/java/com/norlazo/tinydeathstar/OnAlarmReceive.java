/*
 * Schedules local notifications as one-shot alarms that broadcast back to this receiver, which
 * then posts the notification. A counter in SharedPreferences hands each alarm its own request
 * code. cancelAll rebuilds the PendingIntents for codes 0 up to that count and cancels them.
 * Everything the notification needs travels in the alarm intent's extras, so onReceive needs no
 * other state.
 */
package com.norlazo.tinydeathstar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Local notifications: setup schedules an alarm that comes back to this receiver, which posts the
 * notification; tapping it opens the main activity class. cancelAll cancels every alarm that was
 * scheduled.
 */
public class OnAlarmReceive extends BroadcastReceiver {
    private static final String PREFS = "OnAlarmReceive";
    private static final String SCHEDULED = "scheduled";
    private static final String CHANNEL = "notifications";

    public void setup(Context context, AlarmManager alarmManager, int delayInSeconds, String alertBody,
                      String alertAction, String soundFile, Class mainActivityClass) {
        Log.d("OnAlarmReceive", "schedule notification in " + delayInSeconds + "s: " + alertBody);

        // each alarm gets its own request code, so that cancelAll can find them all
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The counter is the next free request code; after three setups it holds 3 and codes 0, 1
        // and 2 are in use.
        int requestCode = prefs.getInt(SCHEDULED, 0);
        // commit writes synchronously, so a setup that follows at once reads the raised counter.
        prefs.edit().putInt(SCHEDULED, requestCode + 1).commit();

        Intent intent = new Intent(context, OnAlarmReceive.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("alertBody", alertBody);
        intent.putExtra("alertAction", alertAction);
        intent.putExtra("soundFile", soundFile);
        intent.putExtra("mainActivityClass", mainActivityClass.getName());
        // The long multiply keeps large delays from overflowing. An int in milliseconds overflows
        // past about 24.8 days, while 30 days gives 2,592,000,000 ms here without trouble.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1000L,
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAll(Context context, AlarmManager alarmManager) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs from count - 1 down to 0, and does nothing when the count is 0. The fresh intent
        // carries no extras, but PendingIntent matching ignores extras, so it finds each scheduled
        // alarm by component and request code.
        for (int requestCode = prefs.getInt(SCHEDULED, 0) - 1; requestCode >= 0; requestCode--) {
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode,
                    new Intent(context, OnAlarmReceive.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pending);
            // Cancels the PendingIntent itself too, besides removing the alarm.
            pending.cancel();
        }
        // Resets the counter, so request codes start again at 0.
        prefs.edit().putInt(SCHEDULED, 0).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String alertBody = intent.getStringExtra("alertBody");
        Log.d("OnAlarmReceive", "notify: " + alertBody);

        // The activity is named by the class-name extra that setup stored, because an Intent
        // cannot carry a Class object.
        Intent open = new Intent().setClassName(context, intent.getStringExtra("mainActivityClass"));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel; calling this again with the same id on each
            // alarm does not add a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(alertBody)
                .setTicker(intent.getStringExtra("alertAction"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        String soundFile = intent.getStringExtra("soundFile");
        if (soundFile != null && soundFile.length() > 0) {
            // The sound file's name is not used; any non-empty value only turns on the default
            // sound.
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // The alarm's request code is the notification id, so notifications from different alarms
        // do not replace one another until cancelAll lets codes be reused.
        nm.notify(intent.getIntExtra("requestCode", 0), builder.build());
    }
}
