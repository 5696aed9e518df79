package com.quanelio.spotprisen.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import com.quanelio.spotprisen.widget.tools.Prefs
import com.quanelio.spotprisen.widget.tools.WidgetNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyAppWidgetReceiver : GlanceAppWidgetReceiver() {

    // Let's us have a pointer to the widget
    private val appWidget = MyAppWidget()

    /**
     * Returns the one instance created with this receiver, not a new widget per call.
     */
    override val glanceAppWidget: GlanceAppWidget = appWidget

    /**
     * Clears the scheduled update once no widget instance but the deleted ones remains.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Prefs.init(context)
        if (WidgetNotification.getActiveWidgetIds(context).all { it in appWidgetIds })
            WidgetNotification.clearWidgetUpdate(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Prefs.init(context)
        WidgetNotification.clearWidgetUpdate(context)
    }

    /**
     * Android calls this when the first instance is placed, so scheduling starts with it.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Prefs.init(context)
        WidgetNotification.scheduleWidgetUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Prefs.init(context)
        Log.d("onReceive", "We are getting an receive... $intent")

        /*
         * An auto-update broadcast refreshes all active widgets; a system widget update
         * re-schedules the auto-update. The super always handles the intent afterwards.
         */
        if (intent.action != null) {
            // Matches by substring, so any action containing this text triggers a refresh of all
            // active widgets.
            if (intent.action!!.contains("com.quanelio.spotprisen.widget.AUTO_UPDATE")) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = WidgetNotification.getActiveWidgetIds(context)
                // Calls onUpdate directly, so it goes through the same refresh as a system update.
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            if (intent.action!!.contains("android.appwidget.action.APPWIDGET_UPDATE")) {
                WidgetNotification.scheduleWidgetUpdate(context)
            }
        }
        // Runs last, so Glance still processes every intent, including the custom ones.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d("onUpdate - widget", "We are updating...")

        Prefs.init(context)

        // Redraws every instance off the calling thread, which does not wait for it.
        CoroutineScope(Dispatchers.Default).launch {
            val widget = MyAppWidget()
            widget.updateAll(context)
        }
    }
}
