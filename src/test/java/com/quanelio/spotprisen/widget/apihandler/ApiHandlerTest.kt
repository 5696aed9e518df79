/*
 * Calls ApiHandler.getWidgetData directly for a widget id and inspects the WidgetInfo it
 * publishes, with the settings written through Prefs beforehand. The local server's prices give
 * fixed figures: min, max and average are 0.625, 1.625 and 1.125 with VAT, and 0.5, 1.3 and 0.9
 * without.
 */
package com.quanelio.spotprisen.widget.apihandler

import com.quanelio.spotprisen.Host
import com.quanelio.spotprisen.widget.apihandler.models.WidgetInfo
import com.quanelio.spotprisen.widget.tools.Prefs
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiHandlerTest {
    @Before
    fun setUp() {
        Host.start(RuntimeEnvironment.getApplication())
        Prefs.init(RuntimeEnvironment.getApplication())
    }

    private fun fetch(widgetId: Int): WidgetInfo? {
        val handler = WidgetApiHandler.getHandler(widgetId)
        // The outcome is published on currentInfo rather than returned, so it is read once the
        // blocking call ends.
        runBlocking { handler.getWidgetData(widgetId, null, null) }
        return handler.currentInfo.value
    }

    @Test
    fun configuredWidgetGetsTodaysPricesWithVat() {
        Prefs.set(41, "area", "1")
        val info = fetch(41) as WidgetInfo.Available
        assertEquals("Norway - Oslo", info.area)
        assertEquals(LocalDate.now(), info.dataDate)
        // useSmallCurrency defaults to true when it was never set.
        assertTrue(info.useSmallCurrency)
        val data = info.currentData
        assertEquals("Norway - Oslo", data.areaName)
        assertEquals("NOK", data.currency)
        assertEquals(24, data.prices.size)
        // VAT adds a quarter to each figure in this data: 0.5 becomes 0.625, 1.3 becomes 1.625 and
        // 0.9 becomes 1.125.
        assertEquals(0.625, data.min, 1e-9)
        assertEquals(1.625, data.max, 1e-9)
        assertEquals(1.125, data.avg, 1e-9)
    }

    @Test
    fun widgetSettingsChangeTheData() {
        Prefs.set(42, "area", "1")
        Prefs.set(42, "useVAT", false)
        Prefs.set(42, "nameOverride", "Home")
        Prefs.set(42, "useSmallCurrency", false)
        val info = fetch(42) as WidgetInfo.Available
        assertEquals("Norway - Oslo", info.area)
        // nameOverride changes areaName in the data, while info.area keeps the server's name.
        assertEquals("Home", info.currentData.areaName)
        assertFalse(info.useSmallCurrency)
        assertEquals(0.5, info.currentData.min, 1e-9)
        assertEquals(1.3, info.currentData.max, 1e-9)
        assertEquals(0.9, info.currentData.avg, 1e-9)
    }

    @Test
    fun unsetAreaAsksForConfigurationAndMissingPricesAreUnavailable() {
        // With no area stored, the result is Configure.
        assertEquals(WidgetInfo.Configure, fetch(43))
        Prefs.set(44, "area", "2")
        // Area 2 is a listed area but has no prices on the local server, which gives Unavailable.
        assertTrue(fetch(44) is WidgetInfo.Unavailable)
    }
}
