/*
 * Checks how Pricehelper formats one widget's prices, first with default settings and then after
 * Prefs turns settings off for widget id 2 only. setUp initialises Prefs on the Robolectric
 * application before each test.
 */
package com.quanelio.spotprisen.widget.tools

import com.quanelio.spotprisen.widget.apihandler.models.WidgetData
import com.quanelio.spotprisen.widget.apihandler.models.WidgetDataPrice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PricehelperTest {
    /**
     * Every hour holds the same entry, so the current hour's value doesn't depend on the clock.
     */
    private fun data(currency: String) =
        WidgetData(1, currency, "Home", 1.0, 2.0, 0.5, List(24) { WidgetDataPrice(1.0, 0.25) })

    @Before
    fun setUp() = Prefs.init(RuntimeEnvironment.getApplication())

    @Test
    fun hundredthsWithVatByDefault() {
        val nok = data("NOK")
        // By default the current hour shows 1.0 plus 0.25, which is 1.25, as 125.0 hundredths,
        // while low, high and average show 0.5, 2.0 and 1.0 unchanged.
        assertEquals("125.0 øre", Pricehelper.getCurrentHour(1, nok))
        assertEquals("50.0 øre", Pricehelper.getLowPrice(1, nok))
        assertEquals("200.0 øre", Pricehelper.getHighPrice(1, nok))
        assertEquals("100.0 øre", Pricehelper.getAverage(1, nok))
        assertEquals("125.0 öre", Pricehelper.getCurrentHour(1, data("SEK")))
        assertEquals("125.0 cent", Pricehelper.getCurrentHour(1, data("EUR")))
        // Any currency other than NOK, SEK or EUR shows whole units to two decimals, with the code
        // as its unit.
        assertEquals("1.25 Unknown", Pricehelper.getCurrentHour(1, data("Unknown")))
    }

    @Test
    fun widgetSettingsTurnVatAndHundredthsOff() {
        Prefs.set(2, "useVAT", false)
        assertEquals("100.0 øre", Pricehelper.getCurrentHour(2, data("NOK")))
        Prefs.set(2, "useSmallCurrency", false)
        // With both settings off, the 0.25 is left out and 1.0 shows as whole units to two
        // decimals.
        assertEquals("1.00 NOK", Pricehelper.getCurrentHour(2, data("NOK")))
        assertEquals("0.50 NOK", Pricehelper.getLowPrice(2, data("NOK")))
    }
}
