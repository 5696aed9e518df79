/*
 * Checks the receiver's alarm handling through Robolectric's shadow AlarmManager. Enabling the
 * first widget sets the hourly AUTO_UPDATE alarm, deleting it clears the alarm and a later UPDATE
 * sets it again. AUTO_UPDATE queues unique work for each placed widget, deleting one of two
 * widgets keeps the alarm, and a boot or a replaced package of this app reschedules it.
 */
package com.quanelio.spotprisen.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.WorkManager
import com.quanelio.spotprisen.Host
import com.quanelio.spotprisen.widget.tools.WidgetNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Must equal the private AUTO_UPDATE action in WidgetNotification, since the filter below
     * matches on it.
     */
    private val autoUpdate = "com.quanelio.spotprisen.widget.AUTO_UPDATE"

    @Before
    fun setUp() = Host.start(context)

    /** The scheduled AUTO_UPDATE alarms (WorkManager sets an alarm of its own). */
    private fun autoUpdates() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == autoUpdate }

    /**
     * Sends both the id array and the single id extra, since different widget broadcasts read
     * different ones. It then idles the main looper so the receiver has handled the broadcast
     * before the caller checks.
     */
    private fun send(action: String, id: Int) {
        context.sendBroadcast(Intent(action).setClass(context, MyAppWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstWidgetSchedulesHourlyUpdatesAndDeletingClearsThem() {
        Host.placeWidget(context, 61)
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 61)
        val alarm = autoUpdates().single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        // The first trigger lies within the next hour; sent at 14:20, it is 40 minutes away.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..AlarmManager.INTERVAL_HOUR)
        assertEquals(MyAppWidgetReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 61)
        assertTrue(autoUpdates().isEmpty())
        // An UPDATE broadcast after the deletion sets the single alarm again.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 61)
        assertEquals(1, autoUpdates().size)
    }

    @Test
    fun autoUpdateRefreshesEveryPlacedWidgetAndOneDeletionKeepsTheOthersScheduled() {
        Host.placeWidget(context, 62)
        Host.placeWidget(context, 63)
        // The id sent here does not matter, because AUTO_UPDATE refreshes every placed widget, 62
        // and 63 alike.
        send(autoUpdate, 0)
        val workManager = WorkManager.getInstance(context)
        assertTrue(Host.idleUntil {
            // Each widget's refresh shows up as exactly one unique work entry named
            // appWidget-<id>.
            listOf(62, 63).all { workManager.getWorkInfosForUniqueWork("appWidget-$it").get().size == 1 }
        })
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 62)
        // With 63 still placed, deleting 62 leaves the single alarm in place.
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 62)
        assertEquals(1, autoUpdates().size)
    }

    @Test
    fun bootAndAppUpdateReschedule() {
        // Sent without a class, so the broadcast reaches whichever receiver the manifest registers
        // for boot.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, autoUpdates().size)
        // Each intent is paired with the alarm count it should leave: replacing this app's package
        // reschedules, while another app's package being replaced schedules nothing.
        val replaced = listOf(
            Intent(Intent.ACTION_MY_PACKAGE_REPLACED) to 1,
            Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")) to 0,
            Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:${context.packageName}")) to 1)
        for ((intent, scheduled) in replaced) {
            // Clearing before each case means a count of 1 can only come from that case's intent.
            WidgetNotification.clearWidgetUpdate(context)
            UpdateHandler().onReceive(context, intent)
            assertEquals(intent.toString(), scheduled, autoUpdates().size)
        }
    }
}
