/*
 * Draws the Glance widget at several sizes against the local price server and compares its text
 * views with the expected strings. widget() binds an id, stores the area and runs updateWidget, so
 * each test sees the state right after a Save. The isProExpired date in AppSettings decides
 * whether any prices are shown. The tests cover the expired message, the banners on the last pro
 * day, each size's layout, the loading, configure and unavailable states, and whether updateWidget
 * contacts the server again.
 */
package com.quanelio.spotprisen.widget

import android.widget.ProgressBar
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import com.quanelio.spotprisen.Host
import com.quanelio.spotprisen.R
import com.quanelio.spotprisen.widget.apihandler.WidgetApiHandler
import com.quanelio.spotprisen.widget.apihandler.models.WidgetInfo
import com.quanelio.spotprisen.widget.tools.Prefs
import com.quanelio.spotprisen.widget.tools.Pricehelper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class MyAppWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val small = DpSize(165.dp, 100.dp)

    @Before
    fun setUp() {
        Host.start(context)
        // Prefs holds a lateinit field, so it must be initialised before widget() writes the area.
        Prefs.init(context)
    }

    /**
     * LocalDate.toString gives the yyyy-MM-dd text that the widget reads back.
     */
    private fun proExpiredOn(date: LocalDate) {
        // commit rather than apply, so the value is written before the widget reads it.
        AppSettings.getPreferences(context).edit().putString("isProExpired", date.toString()).commit()
    }

    /** Places widget [id] for [area] and lets it fetch its data, as after Save. */
    private fun widget(id: Int, area: String?): GlanceId {
        val glanceId = Host.placeWidget(context, id)
        if (area != null) Prefs.set(id, "area", area)
        runBlocking { MyAppWidget.updateWidget(context, id) }
        return glanceId
    }

    private fun texts(glanceId: GlanceId, size: DpSize) = Host.texts(Host.drawWidget(context, glanceId, size))

    @Test
    fun withoutProDateShowsTheExpiredMessage() {
        // With no isProExpired value at all, the widget shows only the expired message.
        assertEquals(listOf(context.getString(R.string.pro_expired_message)), texts(widget(31, "1"), small))
    }

    @Test
    fun lastProDayShowsPricesAndBanners() {
        // An expiry date of yesterday still shows the prices, along with the expire-today top and
        // bottom banners.
        proExpiredOn(LocalDate.now().minusDays(1))
        val texts = texts(widget(32, "1"), small)
        assertTrue(texts.containsAll(listOf("Norway - Oslo",
            context.getString(R.string.expire_today_top), context.getString(R.string.expire_today_bottom))))
    }

    @Test
    fun everyLayoutShowsTodaysPrices() {
        proExpiredOn(LocalDate.now())
        val glanceId = widget(33, "1")
        // The current-hour text depends on the clock, so it is computed from the handler's own
        // data in the same way the widget computes it.
        val data = (WidgetApiHandler.getHandler(33).currentInfo.value as WidgetInfo.Available).currentData
        val now = Pricehelper.getCurrentHour(33, data)
        // The defaults give VAT and øre: min 0.625 NOK times 100 is 62.5 øre, average 1.125 gives
        // 112.5 øre and max 1.625 gives 162.5 øre.
        assertEquals(listOf("62.5 øre", "112.5 øre", "162.5 øre"),
            listOf(Pricehelper.getLowPrice(33, data), Pricehelper.getAverage(33, data), Pricehelper.getHighPrice(33, data)))
        // The widest layouts put the number and the unit in separate text views, hence the split
        // on the space, in the order current, average, high, low.
        val circles = listOf(now, "112.5 øre", "162.5 øre", "62.5 øre").flatMap { it.split(" ") }
        val titles = listOf(R.string.current, R.string.average, R.string.high, R.string.low).map { context.getString(it) }
        // At 50 dp wide, only the current price is shown, as two texts.
        assertEquals(now.split(" "), texts(glanceId, DpSize(50.dp, 100.dp)))
        assertEquals(listOf("Norway - Oslo", now), texts(glanceId, small))
        assertEquals(listOf("Norway - Oslo", now, "62.5 øre", "112.5 øre", "162.5 øre"),
            texts(glanceId, DpSize(270.dp, 100.dp)))
        assertEquals(circles, texts(glanceId, DpSize(360.dp, 100.dp)))
        // Only the tall size adds the area name at the top and the four titles after the values.
        assertEquals(listOf("Norway - Oslo") + circles + titles, texts(glanceId, DpSize(360.dp, 220.dp)))
    }

    @Test
    fun loadingConfigureAndUnavailable() {
        proExpiredOn(LocalDate.now())
        val loading = Host.placeWidget(context, 34)
        // Creating the handler without fetching leaves it in its first state, which the widget
        // draws as a progress bar.
        WidgetApiHandler.getHandler(34)
        assertTrue(Host.views(Host.drawWidget(context, loading, small)).any { it is ProgressBar })
        // With no stored area the widget is in the configure state and shows only a Refresh text.
        assertEquals(listOf("Refresh"), texts(widget(35, null), small))
        // Area 2 has no prices on the local server (see ApiHandlerTest), so the widget shows the
        // unavailable message and a refresh text.
        assertEquals(listOf(context.getString(R.string.data_unavailable), context.getString(R.string.refresh)),
            texts(widget(36, "2"), small))
    }

    @Test
    fun redrawsTodaysDataAndRefreshFetchesAgain() {
        proExpiredOn(LocalDate.now())
        val glanceId = widget(37, "1")
        // Today's data is already held after widget(), so a second plain update makes no requests.
        val requests = Host.api.requestCount
        runBlocking { MyAppWidget.updateWidget(context, 37) }
        assertEquals(requests, Host.api.requestCount)
        runBlocking { RefreshAction().onAction(context, glanceId, actionParametersOf()) }
        // RefreshAction forces a fetch, which costs three requests to the server.
        assertEquals(requests + 3, Host.api.requestCount)
    }
}
