/*
 * Fetches areas, countries and prices over Retrofit and turns them into a WidgetInfo state that
 * Glance widgets read through currentInfo. getWidgetData drives the flow: it publishes Loading,
 * reads the widget's area id from Prefs, looks up the matching area and country, fetches prices,
 * computes average, max and min, then publishes Configure, Unavailable or Available. After each
 * state change it calls MyAppWidget().update, but only when both context and manager are non-null.
 * getInstance builds the HTTP client that every request uses, and mockWidgetData returns fixed
 * sample data with no network access.
 */
package com.quanelio.spotprisen.widget.apihandler

import android.content.Context
import android.util.Log

import androidx.annotation.Keep
import androidx.glance.GlanceId

import com.quanelio.spotprisen.widget.MyAppWidget
import com.quanelio.spotprisen.widget.apihandler.models.Area
import com.quanelio.spotprisen.widget.apihandler.models.Country
import com.quanelio.spotprisen.widget.apihandler.models.WidgetData
import com.quanelio.spotprisen.widget.apihandler.models.WidgetDataPrice
import com.quanelio.spotprisen.widget.apihandler.models.WidgetInfo
import com.quanelio.spotprisen.widget.tools.Prefs

import java.time.LocalDate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
class ApiHandler {

    private var _justCreated: Boolean = false

    /**
     * The JVM system property priceApi.baseUrl overrides the default endpoint; it is read once,
     * when the handler is constructed.
     */
    val baseUrl = System.getProperty("priceApi.baseUrl", "https://api.powerfeed.example/")

    /**
     * getWidgetData is the only writer here; the flow starts as Loading before any fetch has run.
     */
    private val _currentInfo = MutableStateFlow<WidgetInfo>(WidgetInfo.Loading)
    private val mutex = Mutex(false) // Thread safety

    @Keep
    private suspend fun getInstance() : Retrofit {
        // The lock only covers building the client, and a new Retrofit is built on every call
        // rather than cached, so the requests made with it run outside the lock.
        mutex.withLock { // Acquire the lock and release it automatically
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    @Keep
    suspend fun getAreas() : List<Area>? {
        val areaApi = getInstance().create(AreaAPI::class.java)
        // Retrofit's body() is null for an unsuccessful response, so callers get null rather than
        // an exception for HTTP errors.
        return areaApi.getAreas().body()
    }

    @Keep
    suspend fun getCountries() : List<Country>? {
        val countryApi = getInstance().create(CountryAPI::class.java)
        return countryApi.getCountries().body()
    }

    // Create a read-only StateFlow for the widget's state
    val currentInfo: StateFlow<WidgetInfo?> = _currentInfo

    var justCreated: Boolean
        get() = _justCreated
        set(value) {
            _justCreated = value
        }

    @Keep
    suspend fun getWidgetData(widgetId: Int, context: Context?, manager: GlanceId?) {
        // Publishing Loading and redrawing first lets the widget show progress before the network
        // calls start.
        _currentInfo.value = WidgetInfo.Loading

        if(context != null && manager != null) {
            MyAppWidget().update(context, manager)
        }
        Log.d("getWidgetData", "Loading state in widget data")

        // The area id is stored as a string under "area" plus the widget id, and the default "-1"
        // marks an unconfigured widget; a non-numeric stored value makes toInt throw
        // NumberFormatException.
        val aID = Prefs.preferences.getString("area" + widgetId, "-1")!!.toInt()

        Log.d("getWidgetData", "widget $widgetId trying to get data on aID=${aID}")

        // Unconfigured widgets stop here, before any network request is made.
        if (aID == -1) {
            _currentInfo.value = WidgetInfo.Configure
            Log.d("getWidgetData", "widget=$widgetId aID=${aID} return configure")

            if(context != null && manager != null) {
                MyAppWidget().update(context, manager)
            }
            return
        }

        var area: Area? = null
        // The let runs even when the lookup yields null, so area ends up null when the list is
        // missing or has no match.
        getAreas()?.find { a -> a.aID == aID }.let {
            area = it
        }
        Log.d("getWidgetData", "widget=$widgetId aID=${aID} areas finished")

        var country: Country? = null
        // When area is null, the lookup compares against -1, so country stays null unless some
        // country carries that id.
        getCountries()?.find { c -> c.countryID == (area?.countryID ?: -1) }.let {
            country = it
        }
        Log.d("getWidgetData", "widget=$widgetId aID=${aID} countries finished")

        val priceAPI = getInstance().create(PriceAPI::class.java)
        val prices = priceAPI.getPrices(aID).body()
        Log.d("getWidgetData", "widget=$widgetId aID=${aID} prices finished")

        // VAT is included unless the widget's setting turns it off.
        val useVAT = Prefs.preferences.getBoolean("useVAT" + widgetId, true)

        if (prices == null) {
            Log.d("getWidgetData", "widget=$widgetId - aID=${aID} returning unavailable...")
            _currentInfo.value = WidgetInfo.Unavailable("Could not find data, please refresh...")

            if(context != null && manager != null) {
                MyAppWidget().update(context, manager)
            }
            return
        }

        var list = ArrayList<WidgetDataPrice>()
        var avgPrice = 0.0
        var maxPrice = 0.0
        // Max starts at 0 and min at a large value, so with VAT, prices 0.5+0.1 and 0.3+0.1 give
        // max 0.6, min 0.4 and avg 0.5.
        var minPrice = 10000000.0

        for (price in prices) {
            var newPrice = price.price
            if (useVAT) newPrice += price.vat

            if (newPrice > maxPrice) {
                maxPrice = newPrice
            }

            if (newPrice < minPrice) {
                minPrice = newPrice
            }

            avgPrice += newPrice

            // The list keeps price and vat separately; only the summary values reflect the useVAT
            // choice.
            var newDataPrice = WidgetDataPrice(price.price, price.vat)
            list.add(newDataPrice)
        }

        // With an empty price list this division yields NaN, while max stays 0 and min stays
        // 10000000.0.
        avgPrice /= prices.size

        Log.d("getWidgetData", "widget=$widgetId aID=${aID} returning prices...")

        // A non-empty override wins; an empty or missing override falls back to "Country - Area",
        // using "Not found" for any missing part.
        val widgetDataAreaName = Prefs.preferences.getString("nameOverride" + widgetId, "")
            .let {
                if (it.equals("")) (country?.country ?: "Not found") + " - " + (area?.friendlyName ?: "Not found")
                else it!!
            }

        val widgetTodaysDate = LocalDate.now()

        val widgetUseSmallCurrency = Prefs.preferences.getBoolean("useSmallCurrency" + widgetId, true)

        // Built the same way as the fallback name but ignoring the override, and passed to
        // Available separately from widgetData.
        val widgetTodaysArea = (country?.country ?: "Not found") + " - " + (area?.friendlyName ?: "Not found")

        val widgetCurrency = area?.currency ?: "Unknown"

        val widgetData = WidgetData(aID, widgetCurrency, widgetDataAreaName, avgPrice, maxPrice, minPrice, list)

        _currentInfo.value = WidgetInfo.Available(widgetTodaysArea, widgetData, widgetTodaysDate, widgetUseSmallCurrency)

        if(context != null && manager != null) {
            MyAppWidget().update(context, manager)
        }
    }

    @Keep
    fun mockWidgetData(): WidgetData {
        var mockPrices = arrayOf<WidgetDataPrice?>(
            WidgetDataPrice(0.2, 0.03),
            WidgetDataPrice(0.2, 0.03),
            WidgetDataPrice(0.6, 0.03),
            WidgetDataPrice(0.8, 0.03),
            WidgetDataPrice(1.2, 0.03),
            WidgetDataPrice(1.4, 0.03),
            WidgetDataPrice(1.2, 0.03),
            WidgetDataPrice(0.7, 0.03),
            WidgetDataPrice(0.4, 0.03),
            WidgetDataPrice(0.2, 0.03),
            WidgetDataPrice(0.1, 0.03),
            WidgetDataPrice(0.05, 0.03),
            WidgetDataPrice(0.05, 0.03),
            WidgetDataPrice(0.1, 0.03),
            WidgetDataPrice(0.2, 0.03),
            WidgetDataPrice(0.3, 0.03),
            WidgetDataPrice(0.4, 0.03),
            WidgetDataPrice(0.5, 0.03),
            WidgetDataPrice(0.6, 0.03),
            WidgetDataPrice(0.7, 0.03),
            WidgetDataPrice(0.9, 0.03),
            WidgetDataPrice(1.0, 0.03),
            WidgetDataPrice(1.2, 0.03),
            WidgetDataPrice(1.2, 0.03))

        // filterNotNull turns the array into a List; the avg, max and min below are fixed
        // literals, not computed from these entries.
        var list = mockPrices.filterNotNull()

        return WidgetData(
            aID = 2,
            currency = "NOK",
            areaName = "Oslo (NO1)",
            avg = 0.43,
            max = 1.2,
            min = 0.3,
            prices = list
        )
    }
}
