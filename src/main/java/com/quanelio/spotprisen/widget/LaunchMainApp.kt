/*
 * A Glance action callback that first redraws every widget instance and then starts MainActivity
 * in a new task. The intent carries no extras, so MainActivity's readWhereTo sets its pending
 * destination to empty.
 */
package com.quanelio.spotprisen.widget

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll

class LaunchMainApp : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val packageName = "com.quanelio.spotprisen"
        val className = "com.quanelio.spotprisen.spotprisen.MainActivity"

        val tag = "onAction  Callback"
        Log.d(tag, "We fired LaunchMainApp...")

        // Refresh all widget instances before opening the app
        val widget = MyAppWidget()
        // updateAll is a suspend call and is awaited here, so the redraw is requested before the
        // activity is started.
        widget.updateAll(context)

        try {
            val intent = Intent(Intent.ACTION_MAIN)
            // The class is targeted twice, by setClassName and then setComponent, with the same
            // package and class names. NEW_TASK lets the activity start from a widget callback's
            // context.
            val myIntent = intent.setClassName(packageName, className)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_FROM_BACKGROUND)
                .setComponent(ComponentName(packageName, className))
            context.startActivity(myIntent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            Log.e("onAction LaunchMainApp", Unit.toString())
        }
    }
}
