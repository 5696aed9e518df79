/*
 * Schedules and cancels one repeating alarm that broadcasts AUTO_UPDATE to MyAppWidgetReceiver,
 * and lists the ids of the widgets that this receiver owns. Scheduling and cancelling both build
 * their PendingIntent through autoUpdateIntent with the same request code, action and target. That
 * way cancel matches the alarm scheduleWidgetUpdate set, and a second schedule replaces the alarm
 * instead of adding another.
 */
package com.quanelio.spotprisen.widget.tools

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.quanelio.spotprisen.widget.MyAppWidgetReceiver
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * The hourly AUTO_UPDATE alarm that MyAppWidgetReceiver answers by refreshing every widget.
 */
object WidgetNotification {
    private const val AUTO_UPDATE = "com.quanelio.spotprisen.widget.AUTO_UPDATE"

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent identity;
     * newer Android versions require a mutability flag such as FLAG_IMMUTABLE.
     */
    private fun autoUpdateIntent(context: Context): PendingIntent {
        val intent = Intent(context, MyAppWidgetReceiver::class.java).setAction(AUTO_UPDATE)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Repeats every hour, first at the next full hour. */
    fun scheduleWidgetUpdate(context: Context) {
        // Truncating to the hour and adding one gives the next full hour: at 14:20, and at exactly
        // 14:00, the first alarm is set for 15:00.
        val nextHour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake the device, so an alarm that falls due while it sleeps is delivered
        // when it next wakes.
        alarmManager.setRepeating(
            AlarmManager.RTC,
            nextHour.toInstant().toEpochMilli(),
            AlarmManager.INTERVAL_HOUR,
            autoUpdateIntent(context)
        )
    }

    fun clearWidgetUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(autoUpdateIntent(context))
    }

    /**
     * Ids of every placed instance of this receiver's widget; the array is empty when none is
     * placed.
     */
    fun getActiveWidgetIds(context: Context): IntArray {
        return AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, MyAppWidgetReceiver::class.java))
    }
}
