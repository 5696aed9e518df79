/*
 * Calls WidgetNotification.scheduleWidgetUpdate when the device reports that booting has
 * completed. Any other broadcast, or a null action or context, does nothing.
 */
package com.quanelio.spotprisen.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quanelio.spotprisen.widget.tools.WidgetNotification

class BootHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // Any exception thrown while checking or scheduling is printed and swallowed, so the
        // receiver still returns normally.
        try {
            if (intent.action != null && context != null) {
                if (intent.action!!.equals(
                        Intent.ACTION_BOOT_COMPLETED,
                        ignoreCase = true
                    )
                ) {
                    WidgetNotification.scheduleWidgetUpdate(
                        context,
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
