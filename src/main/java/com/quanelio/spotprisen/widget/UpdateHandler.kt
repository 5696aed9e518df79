/*
 * Reschedules the widget update after this app is replaced. It reacts to MY_PACKAGE_REPLACED, or
 * to PACKAGE_REPLACED when the data names this package, by calling
 * WidgetNotification.scheduleWidgetUpdate. Exceptions are printed, not rethrown.
 */
package com.quanelio.spotprisen.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quanelio.spotprisen.widget.tools.WidgetNotification

class UpdateHandler : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        try {
            action?.let {
                // && binds tighter than ||, so the package-name check applies only to
                // ACTION_PACKAGE_REPLACED.
                if (it.equals(Intent.ACTION_MY_PACKAGE_REPLACED, ignoreCase = true) ||
                    Intent.ACTION_PACKAGE_REPLACED == it &&
                    intent.data!!.schemeSpecificPart == context.packageName
                ) {
                    WidgetNotification.scheduleWidgetUpdate(context)
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
