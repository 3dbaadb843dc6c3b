/*
 * Schedules and cancels a one-shot reminder per object, set to fire 24 hours after scheduling. It
 * uses AlarmManager with a broadcast PendingIntent aimed at AlarmReceiver. Both methods build the
 * same action, component and request code (objectId), so cancelObjectReminder matches the alarm
 * that scheduleObjectReminder set. The extras play no part in that matching.
 */
package com.calnetix.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calnetix.R;
import com.calnetix.utility.AlarmReceiver;

import java.util.Calendar;

public class LocalNotificationManager {

	public static void scheduleObjectReminder(int objectId, String objectName, Context context) {		
		Calendar cal = Calendar.getInstance();
		// Adds 24 hours to the current wall-clock time.
		cal.add(Calendar.HOUR, 24);		
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.adoptme.ALARM_RECEIVER");
		intent.putExtra("local_notification_message", String.format(context.getString(R.string.objectActivityReminderMessage), objectName));
		intent.putExtra("object_id", objectId);
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this object and replaces its
		// extras, so rescheduling updates the message.
		PendingIntent sender = PendingIntent.getBroadcast(context, objectId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; setting again with a matching
		// PendingIntent replaces the earlier alarm.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);		
	}
	
	public static void cancelObjectReminder(int objectId, Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.adoptme.ALARM_RECEIVER");
		intent.putExtra("object_id", objectId);
		// The message extra is left out because it takes no part in matching the scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, objectId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		alarmManager.cancel(sender);                
	}
}
