package com.quanelio.spotprisen.widget.tools

import android.content.Context
import android.content.SharedPreferences

/**
 * The widgets' settings. Each value is stored under its key followed by the widget id, so "area"
 * for widget 7 is "area7".
 */
object Prefs {
    /**
     * init must run before any set or read, or this lateinit access throws.
     */
    lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
    }

    fun set(widgetId: Int, key: String, value: String) {
        // apply writes to disk in the background, but reads see the new value at once.
        preferences.edit().putString("$key$widgetId", value).apply()
    }

    fun set(widgetId: Int, key: String, value: Boolean) {
        preferences.edit().putBoolean("$key$widgetId", value).apply()
    }

    fun set(widgetId: Int, key: String, value: Int) {
        preferences.edit().putInt("$key$widgetId", value).apply()
    }
}
