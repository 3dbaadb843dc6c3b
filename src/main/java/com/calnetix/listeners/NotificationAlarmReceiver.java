/*
 * Branches on the alarm code: each reminder kind builds its message, updates its counters in
 * PreferencesManager and may schedule the next alarm of its chain, and a notification is posted
 * only when a message was set. Unknown codes fall through the switch and show nothing.
 */
package com.calnetix.listeners;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calnetix.R;
import com.calnetix.activities.HandleNotificationClickActivity;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.AlarmUtils;

/**
 * Receives the reminder alarms of AlarmUtils (extra "NotificationAlarmCode") and shows their
 * notification; a click opens HandleNotificationClickActivity. Each shown reminder sets the next
 * one of its kind. After a reboot it sets the stored alarms again.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before reading the extra, because a boot intent carries no alarm code.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmUtils.restoreAllAlarmsAfterReboot(context);
            return;
        }

        // -1 marks a missing extra; it matches no case, so nothing is shown.
        int code = intent.getIntExtra("NotificationAlarmCode", -1);
        Log.d(TAG, "Alarm " + code);
        PreferencesManager prefs = PreferencesManager.getInstance();
        String title = context.getString(R.string.app_name);
        String message = null;
        int count;

        switch (code) {
            case AlarmUtils.SHARE_ALARM_REQUEST_CODE:
                // The share panel also opens on the next visit of the home menu.
                prefs.setShouldDisplayShareInGame(true);
                title = getTranslation("ShareCalnetixAndroidTitle", title);
                message = getTranslation("ShareCalnetixAndroidMessage", "Share the fun: invite your friends to a treasure hunt!");
                // The counter drives the chain: the first shown share reminder schedules the
                // second, the second schedules the third, and from the third on no share alarm is
                // set here.
                count = prefs.getNumberOfShareNotificationsDisplayedSoFar() + 1;
                prefs.setNumberOfShareNotificationsDisplayedSoFar(count);
                if (count == 1) {
                    AlarmUtils.createSecondShareAlarm(context);
                } else if (count == 2) {
                    AlarmUtils.createThirdShareAlarm(context);
                }
                break;
            case AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE:
                // The flag makes this reminder show at most once; if the alarm fires again,
                // message stays null and nothing is posted.
                if (!prefs.isAlreadyShownNotificationOneDayAfterFirstHunt()) {
                    prefs.setAlreadyShownNotificationOneDayAfterFirstHunt(true);
                    message = context.getString(R.string.reminderDayAfterFirstHunt);
                }
                break;
            case AlarmUtils.INACTIVITY_ALARM_REQUEST_CODE:
                message = context.getString(R.string.reminderInactivity);
                // Same chaining as the share reminders: count 1 sets the two-week alarm, count 2
                // the one-month alarm, later counts set none.
                count = prefs.getNumberOfInactivityNotificationsDisplayedSoFar() + 1;
                prefs.setNumberOfInactivityNotificationsDisplayedSoFar(count);
                if (count == 1) {
                    AlarmUtils.createTwoWeeksInactiveAlarm(context);
                } else if (count == 2) {
                    AlarmUtils.createOneMonthInactiveAlarm(context);
                }
                break;
            case AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE:
                message = context.getString(R.string.reminderTwoWeeksWithoutPirates);
                break;
        }

        // Only an already shown day-after reminder or an unknown code reach here with no message.
        if (message != null) {
            showNotification(context, code, title, message);
        }
    }

    /**
     * Translations are only read once the loading screen has loaded them; a cold start of the app
     * for this broadcast uses the plain text.
     */
    private String getTranslation(String key, String plainText) {
        String text = "";
        if (MainApplicationClass.singletonsLoaded) {
            text = TranslationManager.getInstance().getTranslation(key);
        }
        // An empty result, as when the singletons are not loaded yet, makes the plain text win; so
        // the share title falls back to the app name.
        return text.length() > 0 ? text : plainText;
    }

    private void showNotification(Context context, int code, String title, String message) {
        Intent newIntent = new Intent(context, HandleNotificationClickActivity.class);
        // The alarm code doubles as the request code, so each kind keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes it rather than making another.
        PendingIntent sender = PendingIntent.getActivity(context, code, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new NotificationCompat.Builder(context).setContentIntent(sender)
                .setSmallIcon(R.drawable.a_quiz)
                .setAutoCancel(true).setContentTitle(title)
                .setContentText(message).build();

        // One notification per kind; a newer one of the same kind replaces the old.
        nManager.notify(code, mNotification);
    }
}
