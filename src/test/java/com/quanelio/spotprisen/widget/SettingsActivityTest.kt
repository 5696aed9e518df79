/*
 * Exercises the widget configuration activity against the local price server. It covers the area
 * list built from countries and areas, saving a choice, behaviour with an unreachable or slow
 * server, and the three ways to leave cancelled. withApiAt swaps the priceApi.baseUrl system
 * property that ApiHandler reads and restores it afterwards, so the other tests keep the local
 * server.
 */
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
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.PriceApiServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.start(context)

    private fun open(appWidgetId: Int): ActivityController<SettingsActivity> {
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    /** Runs [test] with ApiHandler pointed at [url], then back at the stand-in. */
    private fun withApiAt(url: String, test: () -> Unit) {
        // Saved first so that the finally block can restore it even when the test fails.
        val standIn = System.getProperty("priceApi.baseUrl")
        System.setProperty("priceApi.baseUrl", url)
        try {
            test()
        } finally {
            System.setProperty("priceApi.baseUrl", standIn)
        }
    }

    /**
     * The area list is the "area" preference of the fragment held in settings_container; Save
     * stores it under the same key.
     */
    private fun areaList(activity: SettingsActivity): ListPreference {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container)
        return (fragment as PreferenceFragmentCompat).findPreference("area")!!
    }

    @Test
    fun listsAreasByCountryAndSavesTheChoice() {
        Host.placeWidget(context, 21)
        // Recreated as after a rotation: the framework makes the settings fragment anew.
        val activity = open(21).recreate().get()
        val areas = areaList(activity)
        assertTrue(Host.idleUntil { areas.entries != null })
        // Each entry is a country, a dash and an area label, and the value at the same index is
        // that area's id: "Finland - FI" pairs with "4". The list order is therefore not the id
        // order.
        assertEquals(
            listOf("Finland - FI", "Norway - Oslo (NO1)", "Norway - Kristiansand (NO2)", "Sweden - Stockholm (SE3)"),
            areas.entries.map { it.toString() })
        assertEquals(listOf("4", "1", "2", "3"), areas.entryValues.map { it.toString() })
        // The list is enabled only once its entries are in; see the unreachable-server case.
        assertTrue(areas.isEnabled)

        areas.value = "1"
        activity.findViewById<View>(R.id.save_button)!!.performClick()
        assertTrue(Host.idleUntil { activity.isFinishing })
        // Save writes under the widget-suffixed key, area21, and also turns useVAT on for this
        // widget.
        assertEquals("1", Prefs.preferences.getString("area21", null))
        assertTrue(Prefs.preferences.getBoolean("useVAT21", false))
        // The handler already holds data when the activity finishes, because Save waits for the
        // fetch.
        assertTrue(WidgetApiHandler.getHandler(21).currentInfo.value is WidgetInfo.Available)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent returns the widget id with RESULT_OK, which a launcher needs to keep
        // the placed widget.
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreachableServerLeavesTheListEmpty() {
        // Nothing listens on port 1 of the loopback address, so every connection is refused.
        withApiAt("http://127.0.0.1:1/") {
            val areas = areaList(open(22).get())
            // Over the whole second the entries stay null and the list stays disabled.
            assertFalse(Host.idleUntil(1000) { areas.entries != null })
            assertTrue(!areas.isEnabled)
        }
    }

    @Test
    fun slowApiLeavesTheScreenAnswering() {
        Host.placeWidget(context, 25)
        // Answers one request per permit, so the test sees the screen while a request waits.
        val answers = Semaphore(0)
        // Each request waits up to five seconds for a permit before it gets the normal answer.
        val slow = object : PriceApiServer() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                answers.tryAcquire(5, TimeUnit.SECONDS)
                return super.dispatch(request)
            }
        }
        withApiAt(slow.start()) {
            val activity = open(25).get()
            val areas = areaList(activity)
            // No permit has been given yet, so the screen is already up while the list is still
            // empty.
            assertNull(areas.entries)
            // Two permits are enough for the area list to fill.
            answers.release(2)
            assertTrue(Host.idleUntil { areas.entries != null })
            areas.value = "1"
            activity.findViewById<View>(R.id.save_button)!!.performClick()
            // Save does not finish the activity while its data requests are still waiting.
            assertFalse(activity.isFinishing)
            // Three more permits let the save's fetch complete, the same three requests
            // RefreshAction makes in MyAppWidgetTest.
            answers.release(3)
            assertTrue(Host.idleUntil { activity.isFinishing })
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun cancelBackAndNoWidgetIdLeaveCanceled() {
        val cancelled = open(23).get()
        cancelled.findViewById<View>(R.id.cancel_button)!!.performClick()
        val back = open(24).get()
        back.onBackPressedDispatcher.onBackPressed()
        // An intent without EXTRA_APPWIDGET_ID is refused as soon as the activity starts.
        val noId = Robolectric.buildActivity(SettingsActivity::class.java, Intent()).setup().get()
        for (activity in listOf(cancelled, back, noId)) {
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
