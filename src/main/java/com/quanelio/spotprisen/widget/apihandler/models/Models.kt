package com.quanelio.spotprisen.widget.apihandler.models

import java.time.LocalDate

data class Area(
    val aID: Int,
    val countryID: Int,
    val area: String,
    val friendlyName: String,
    val currency: String
)

data class Country(val countryID: Int, val country: String)

/**
 * price and vat are kept apart. Their sum is the price with VAT, as Pricehelper adds them.
 */
data class WidgetDataPrice(val price: Double, val vat: Double)

/** One area's prices for a day, by hour; avg, max and min include the VAT when it is used. */
data class WidgetData(
    val aID: Int,
    val currency: String,
    val areaName: String,
    val avg: Double,
    val max: Double,
    val min: Double,
    val prices: List<WidgetDataPrice>
)

/**
 * The widget's states. Only Available carries data, and Unavailable carries a message to show.
 */
sealed class WidgetInfo {
    object Loading : WidgetInfo()
    object Configure : WidgetInfo()
    data class Unavailable(val message: String) : WidgetInfo()
    data class Available(
        val area: String,
        val currentData: WidgetData,
        val dataDate: LocalDate,
        val useSmallCurrency: Boolean
    ) : WidgetInfo()
}
