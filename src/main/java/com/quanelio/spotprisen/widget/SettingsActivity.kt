/*
 * Configures one home-screen widget instance. The activity reads the widget id from its launching
 * intent and hosts SettingsFragment for that id. On save, it updates the widget and returns
 * RESULT_OK with the id. The fragment fetches areas and countries from ApiHandler, sorts the
 * countries by name and fills the area list with one entry for each matching area. Preference
 * values go through CustomDataStore, which keys them by widget id so each widget keeps its own
 * settings.
 */
package com.quanelio.spotprisen.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.addCallback
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import com.quanelio.spotprisen.R
import com.quanelio.spotprisen.widget.apihandler.ApiHandler
import com.quanelio.spotprisen.widget.apihandler.models.Area
import com.quanelio.spotprisen.widget.apihandler.models.Country
import com.quanelio.spotprisen.widget.tools.Prefs
import kotlinx.coroutines.launch

/**
 * File-level lists that SettingsFragment.onStart fills. Every fragment instance shares them, and
 * each load overwrites them.
 */
private var areas: List<Area>? = null
private var countries: List<Country>? = null

@Keep
class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays INVALID until it is read from the intent extras; an invalid id ends the activity at
     * once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    @Keep
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the fragment or CustomDataStore reads Prefs.preferences.
        Prefs.init(this.baseContext)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        // Find the widget id from the intent.
        val extras = intent?.extras
        if (extras != null) {
            appWidgetId =
                extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Back stays a cancel, so the host drops the widget instead of placing it half configured.
        onBackPressedDispatcher.addCallback(this) {
            setResult(RESULT_CANCELED)
            finish()
        }
        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings_container, SettingsFragment(appWidgetId)).commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * Leaves the RESULT_CANCELED set in onCreate in place, so the widget is not placed.
     */
    @Keep
    fun onCancel(v: View) {
        Log.d("onCancel", "triggered")
        finish()
    }

    @Keep
    fun onSave(v: View) {
        Log.d("onSave", "triggered")

        // Runs without blocking the main thread; RESULT_OK is set only after the widget has been
        // updated.
        lifecycleScope.launch {
            MyAppWidget.updateWidget(
                this@SettingsActivity.baseContext, appWidgetId, true
            )
            // The host expects the widget id echoed back in the OK result.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)

            finish()
        }

    }


    /**
     * Only logs for the cancel and save buttons; any other id or a null view matches no branch and
     * does nothing.
     */
    @Keep
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cancel_button -> {
                Log.d("onClick", "Cancel...")
            }

            R.id.save_button -> {
                Log.d("onClick", "Saved...")
            }
        }
    }

    /**
     * The default argument lets the framework recreate the fragment without arguments; onCreate
     * then recovers the id.
     */
    @Keep
    class SettingsFragment(private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID) : PreferenceFragmentCompat(), LifecycleObserver {

        override fun onCreate(savedInstanceState: Bundle?) {
            // A fragment that the framework recreates (after a rotation) takes the id from the intent.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                widgetId = requireActivity().intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Must follow the id lookup, because super.onCreate calls onCreatePreferences, which
            // builds CustomDataStore from widgetId.
            super.onCreate(savedInstanceState)
        }


        @Keep
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            //Declaring custom data store for preserving multiple widgets configuration
            preferenceManager.preferenceDataStore = CustomDataStore(widgetId)

            // Loaded after the data store is set, so the preferences read and write their values
            // through CustomDataStore for this widget.
            addPreferencesFromResource(R.xml.widget_preferences)

            // Disabled until onStart has filled in its entries.
            findPreference<ListPreference>("area")?.setEnabled(false)


        }

        @Keep
        override fun onStart() {
            super.onStart()
            // onStart runs each time the fragment becomes visible, so the entry check below stops
            // a refetch once the list is filled.
            val areaPreference = findPreference<ListPreference>("area")
            // Only load the area list when it has not been filled yet
            if (areaPreference?.getEntries() == null || areaPreference.getEntries()!!.isEmpty()) {

                // The network calls run without blocking the main thread; the list fills when they
                // finish.
                lifecycleScope.launch {
                    val api = ApiHandler()

                    // If either call throws, the load stops and the area list stays disabled and
                    // empty; areas may already hold the new list.
                    try {
                        areas = api.getAreas()
                        countries = api.getCountries()
                    } catch (e: Exception) {
                        return@launch
                    }

                    // Parallel lists: the name at index i labels the id at index i.
                    val areanames = ArrayList<String>()
                    val areaIds = ArrayList<String>()
                    if (areas != null && countries != null) {
                        // Only countries are sorted; areas within a country keep the order the API
                        // gave them.
                        countries = countries!!.sortedWith(CountryComparator())
                        for (country in countries!!) {
                            for (area in areas!!) {
                                if (area.countryID == country.countryID) {
                                    // For example, country "Alpha" with area "B1" named "Beta"
                                    // gives "Alpha - Beta (B1)"; if the friendly name were also
                                    // "Alpha", it gives "Alpha - B1".
                                    if (country.country == area.friendlyName)
                                        areanames.add("${country.country} - ${area.area}")
                                    else
                                        areanames.add("${country.country} - ${area.friendlyName} (${area.area})")

                                    // Entry values must be strings, so the stored selection is the
                                    // area's aID as text.
                                    areaIds.add(area.aID.toString())
                                }
                            }
                        }

                        val preference = findPreference<ListPreference>("area")
                        preference?.setEnabled(true)
                        preference?.setEntries(areanames.toTypedArray())
                        preference?.setEntryValues(areaIds.toTypedArray())
                        // entry is the label that matches the value read from the data store, or
                        // null when nothing matches, which gives an empty name.
                        val areaname = preference?.entry?.toString() ?: ""
                        Prefs.set(widgetId, "areaName", areaname)
                        // Makes the summary show the chosen entry's label.
                        preference?.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                    }
                }
            }
        }
    }


    /**
     * Sends preference writes to Prefs for this widget id and reads from Prefs.preferences with
     * keys ending in the id.
     */
    @Keep
    class CustomDataStore(private var widgetId: Int) : PreferenceDataStore() {

        /**
         * Float, Long and string-set values are not stored; the call only prints.
         */
        override fun putFloat(key: String?, value: Float) {
            println("Hugh")
        }

        override fun putLong(key: String?, value: Long) {
            println("Hugh")
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?) {
            println("Hugh")
        }

        override fun putBoolean(key: String?, value: Boolean) {
            if (key != null)
                Prefs.set(widgetId, key, value)
        }

        /**
         * A null key or value is dropped, so a null value leaves any stored value in place.
         */
        override fun putString(key: String?, value: String?) {
            if (key != null && value != null)
                Prefs.set(widgetId, key, value)
        }

        override fun putInt(key: String?, value: Int) {
            if (key != null)
                Prefs.set(widgetId, key, value)
        }


        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            if (key == null)
                return defValue
            // The branch follows the default's runtime class; a Boolean default reads the Boolean
            // stored under key plus id, so "x" for widget 42 reads "x42".
            return when (defValue::class) {
                String::class -> Prefs.preferences.getString("$key$widgetId", defValue as String) as Boolean
                Int::class -> Prefs.preferences.getInt("$key$widgetId", -1) as Boolean
                Boolean::class -> Prefs.preferences.getBoolean("$key$widgetId", defValue)
                Float::class -> Prefs.preferences.getFloat("$key$widgetId", -1f) as Boolean
                Long::class -> Prefs.preferences.getLong("$key$widgetId", -1) as Boolean
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }

        override fun getString(key: String?, defValue: String?): String? {
            if (key == null)
                return defValue
            // The first branch is taken: it reads the string under key plus id and falls back to
            // defValue, or to an empty string when defValue is null.
            return when (String::class) {
                String::class -> Prefs.preferences.getString("$key$widgetId", defValue ?: "") as String
                Int::class -> Prefs.preferences.getInt("$key$widgetId", -1) as String
                Boolean::class -> Prefs.preferences.getBoolean("$key$widgetId", false) as String
                Float::class -> Prefs.preferences.getFloat("$key$widgetId", -1f) as String
                Long::class -> Prefs.preferences.getLong("$key$widgetId", -1) as String
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }

        override fun getInt(key: String?, defValue: Int): Int {
            if (key == null)
                return defValue
            // An Int default takes the Int branch and returns the stored int under key plus id, or
            // defValue.
            return when (defValue::class) {
                String::class -> Prefs.preferences.getString("$key$widgetId", defValue as String) as Int
                Int::class -> Prefs.preferences.getInt("$key$widgetId", defValue)
                Boolean::class -> Prefs.preferences.getBoolean("$key$widgetId", false) as Int
                Float::class -> Prefs.preferences.getFloat("$key$widgetId", -1f) as Int
                Long::class -> Prefs.preferences.getLong("$key$widgetId", -1) as Int
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }


    }
}
