package settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings, written by its Dart side (for instance "isProExpired", a yyyy-MM-dd
 * date) and read by the widget.
 */
object AppSettings {
    fun getPreferences(context: Context): SharedPreferences {
        // Renaming this file would hide the Dart side's settings from the widget.
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }
}
