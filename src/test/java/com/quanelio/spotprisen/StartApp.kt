/*
 * Drives the app under Robolectric in the order a launcher would: bind a widget id, enable the
 * receiver, open the configuration activity, save, draw, tap, then open MainActivity with the
 * tap's intent. Area loading, saving and the tap's activity start finish on other threads, so each
 * step waits with Host.idleUntil before the next one reads the result.
 */
package com.quanelio.spotprisen

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.quanelio.spotprisen.spotprisen.MainActivity
import com.quanelio.spotprisen.widget.MyAppWidgetReceiver
import com.quanelio.spotprisen.widget.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric hosts the app, and this does only the launcher's part. It places
 * one widget, configures it in SettingsActivity with the first listed area, prints what the widget
 * shows, taps it and prints what MainActivity hands to Dart. Asserts nothing; not in the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Must come before anything that reaches the price API or WorkManager, because it starts
        // the local server and installs the WorkManager instance.
        Host.start(context)
        val appWidgetId = 1
        val glanceId = Host.placeWidget(context, appWidgetId)
        // A launcher sends ENABLED for the first placed widget; SchedulingTest shows this sets the
        // hourly AUTO_UPDATE alarm.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
            .setClass(context, MyAppWidgetReceiver::class.java))

        // The configure intent carries the widget id; without it SettingsActivity finishes
        // cancelled, as SettingsActivityTest shows.
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, configure).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container)
        val area = (fragment as PreferenceFragmentCompat).findPreference<ListPreference>("area")!!
        // The entries stay null until the areas arrive from the server.
        Host.idleUntil { area.entries != null }
        println("Areas offered: ${area.entries.joinToString()}")
        area.value = area.entryValues[0].toString()
        println("Picked: ${area.entry}")
        // Save fetches the widget's data before finishing, so waiting for isFinishing also waits
        // for that data.
        settings.findViewById<View>(R.id.save_button)!!.performClick()
        Host.idleUntil { settings.isFinishing }
        println("Save returned ${shadowOf(settings).resultCode} (RESULT_OK is -1)")

        val widget = Host.drawWidget(context, glanceId, DpSize(165.dp, 100.dp))
        println("Widget shows: ${Host.texts(widget)}")

        // The tap goes to the first view that has a click listener, and its action starts an
        // activity.
        Host.views(widget).first { it.hasOnClickListeners() }.performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the also keeps the intent from
        // the call that found it.
        Host.idleUntil { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        // MainActivity is built from the tap's intent, so getWhereTo reports what the tap asked
        // for.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        println("MainActivity answers getWhereTo with: \"${Host.askDart(main, "getWhereTo")}\"")
    }
}
