/*
 * Turns an alarm broadcast into a status-bar notification that opens MainStarterScreen when
 * tapped. onReceive reads the message from the "local_notification_message" extra and shows it
 * under the app name. The two private helpers start an activity with the message in an
 * "alarm_message" extra.
 */
package com.calnetix.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melletix.utility.Logger;
import com.calnetix.R;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.MainStarterScreen;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // BroadcastReceiver will receive intent once our time trigger is met
        try {
            //We get the message sent here from the alarm intent.
            String message = intent.getExtras().getString("local_notification_message");
            Intent newIntent = new Intent(context, MainStarterScreen.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent for the start screen.
            PendingIntent Sender = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification mNotification = new Notification(R.drawable.a_quiz, message, System.currentTimeMillis());
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification once the user taps it and the content intent
            // fires.
            mNotification = nBuilder.setContentIntent(Sender)
                    .setSmallIcon(R.drawable.a_quiz)
                    .setAutoCancel(true).setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message).build();

            // The fixed id 0 means a new notification replaces any earlier one from this receiver
            // rather than stacking.
            nManager.notify(0, mNotification);

        } catch (Exception ex) {
            // Any failure is logged and swallowed, so the receiver always returns normally and
            // shows nothing.
            Logger.log(ex.getMessage(), 10);
        }
    }

    private void showObjectDetails(String message, Context context) {
        try {
            Intent newIntent = new Intent();
            newIntent.putExtra("alarm_message", message);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        } catch (Exception e) {
            Logger.log("Error starting frame activity " + e.getMessage(), 10);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity and cannot
     * start one without a new task.
     */
    private void showMainActivity(String message, Context context) {
        try {
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.putExtra("alarm_message", message);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        } catch (Exception e) {
            Logger.log(e.getMessage(), 10);
        }
    }
}
