package com.quanelio.spotprisen.widget.tools

import com.quanelio.spotprisen.widget.apihandler.models.WidgetData
import java.time.LocalTime

/**
 * The widget's price texts: a number and its unit, separated by a space.
 */
object Pricehelper {
    private val smallUnits = mapOf("NOK" to "øre", "DKK" to "øre", "SEK" to "öre", "EUR" to "cent")

    /** The present hour's price, with its VAT when the widget's useVAT is on. */
    fun getCurrentHour(appWidgetId: Int, data: WidgetData): String {
        // Throws when prices has no entry for the present hour.
        val price = data.prices[LocalTime.now().hour]
        // Defaults to true when the widget never set it.
        val useVAT = Prefs.preferences.getBoolean("useVAT$appWidgetId", true)
        return format(appWidgetId, data, if (useVAT) price.price + price.vat else price.price)
    }

    fun getLowPrice(appWidgetId: Int, data: WidgetData): String = format(appWidgetId, data, data.min)

    fun getHighPrice(appWidgetId: Int, data: WidgetData): String = format(appWidgetId, data, data.max)

    fun getAverage(appWidgetId: Int, data: WidgetData): String = format(appWidgetId, data, data.avg)

    /** In hundredths when the widget's useSmallCurrency is on and the currency has a small unit. */
    private fun format(appWidgetId: Int, data: WidgetData, price: Double): String {
        val smallUnit = smallUnits[data.currency]
        // String.format uses the default locale, so the separator may be a comma. For example,
        // 0.625 NOK with the small unit on shows "62.5 øre". EUR uses cent, and any other currency
        // shows two decimals and its code.
        return if (smallUnit != null && Prefs.preferences.getBoolean("useSmallCurrency$appWidgetId", true)) {
            "%.1f %s".format(price * 100, smallUnit)
        } else {
            "%.2f %s".format(price, data.currency)
        }
    }
}
