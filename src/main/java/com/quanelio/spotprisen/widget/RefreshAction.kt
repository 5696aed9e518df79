/*
 * Answers a tap on the widget's refresh button by updating only the tapped widget, with
 * forceUpdate set so that its data is fetched again.
 */
package com.quanelio.spotprisen.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback

/**
 * Refresh button: fetches the tapped widget's data again.
 */
class RefreshAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // Glance ids and launcher widget ids differ, and updateWidget takes the integer one.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        MyAppWidget.updateWidget(context, appWidgetId, forceUpdate = true)
    }
}
