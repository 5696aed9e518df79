package com.quanelio.spotprisen.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.quanelio.spotprisen.Host
import com.quanelio.spotprisen.R
import com.quanelio.spotprisen.widget.apihandler.WidgetApiHandler
import com.quanelio.spotprisen.widget.apihandler.models.WidgetInfo
import com.quanelio.spotprisen.widget.tools.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.start(context)

    private fun open(appWidgetId: Int): SettingsActivity {
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun areaList(activity: SettingsActivity): ListPreference {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container)
        return (fragment as PreferenceFragmentCompat).findPreference("area")!!
    }

    @Test
    fun listsAreasByCountryAndSavesTheChoice() {
        Host.placeWidget(context, 21)
        val activity = open(21)
        val areas = areaList(activity)
        assertEquals(
            listOf("Finland - FI", "Norway - Oslo (NO1)", "Norway - Kristiansand (NO2)", "Sweden - Stockholm (SE3)"),
            areas.entries.map { it.toString() })
        assertEquals(listOf("4", "1", "2", "3"), areas.entryValues.map { it.toString() })
        assertTrue(areas.isEnabled)

        areas.value = "1"
        activity.findViewById<View>(R.id.save_button)!!.performClick()
        assertEquals("1", Prefs.preferences.getString("area21", null))
        assertTrue(Prefs.preferences.getBoolean("useVAT21", false))
        assertTrue(WidgetApiHandler.getHandler(21).currentWeather.value is WidgetInfo.Available)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreachableServerLeavesTheListEmpty() {
        val url = System.getProperty("priceApi.baseUrl")
        System.setProperty("priceApi.baseUrl", "http://127.0.0.1:1/")
        try {
            val areas = areaList(open(22))
            assertNull(areas.entries)
            assertTrue(!areas.isEnabled)
        } finally {
            System.setProperty("priceApi.baseUrl", url)
        }
    }

    @Test
    fun cancelBackAndNoWidgetIdLeaveCanceled() {
        val cancelled = open(23)
        cancelled.findViewById<View>(R.id.cancel_button)!!.performClick()
        val back = open(24)
        back.onBackPressedDispatcher.onBackPressed()
        val noId = Robolectric.buildActivity(SettingsActivity::class.java, Intent()).setup().get()
        for (activity in listOf(cancelled, back, noId)) {
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
