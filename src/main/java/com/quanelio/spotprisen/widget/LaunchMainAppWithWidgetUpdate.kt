/*
 * Works like LaunchMainApp but adds a "whereTo" extra of "buy" to the launch intent. MainActivity
 * stores this value and returns it on the Flutter side's next "getWhereTo" call.
 */
package com.quanelio.spotprisen.widget

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll

class LaunchMainAppWithWidgetUpdate : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val packageName = "com.quanelio.spotprisen"
        val className = "com.quanelio.spotprisen.spotprisen.MainActivity"

        val tag = "onAction  Callback"
        Log.d(tag, "We fired LaunchMainAppWithWidgetUpdate...")

        // Refresh all widget instances before opening the app
        val widget = MyAppWidget()
        // The widgets are redrawn before the launch, so if starting the activity fails, the
        // refresh has still happened.
        widget.updateAll(context)

        try {
            // Tells the app which screen to open
            val bundle = Bundle()
            // MainActivity reads this key in both onCreate and onNewIntent, so the extra takes
            // effect whether the activity is new or already running.
            bundle.putString("whereTo", "buy")
            val intent = Intent(Intent.ACTION_MAIN)
            val myIntent = intent.setClassName(packageName, className)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_FROM_BACKGROUND)
                .setComponent(ComponentName(packageName, className))
                .putExtras(bundle)
            context.startActivity(myIntent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            Log.e("onAction LaunchMainAppWithWidgetUpdate", Unit.toString())
        }
    }
}
