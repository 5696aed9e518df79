/*
 * Draws a home-screen widget of price data for one app widget, choosing one of five layouts by the
 * size the launcher asks for. provideGlance maps the GlanceId to the integer widget id and
 * composes MyContent. MyContent first checks the Pro expiry date stored in app preferences, then
 * reads the per-widget handler from WidgetApiHandler and observes its currentInfo state. The
 * companion's updateWidget either redraws the widget or has the handler fetch new data, and
 * MyContent calls it on a handler's first use. Prefs.init is called before any handler work in
 * both entry points.
 */
package com.quanelio.spotprisen.widget

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.quanelio.spotprisen.widget.apihandler.WidgetApiHandler
import com.quanelio.spotprisen.widget.apihandler.models.WidgetInfo
import com.quanelio.spotprisen.widget.tools.Prefs
import com.quanelio.spotprisen.widget.tools.Pricehelper
import widget.AppWidgetBox
import widget.AppWidgetColumn
import widget.FourCirclePresentation
import com.quanelio.spotprisen.R
import widget.appWidgetBackgroundModifier
import widget.dpToPx
import widget.fitTextSize as fitFontSize
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import settings.AppSettings

/**
 * Glance widget that renders daily spot-price information.
 */
class MyAppWidget : GlanceAppWidget() {

    /**
     * Each size is listed in sizeMode and compared with LocalSize.current in MyContent, so a
     * changed value changes both the offered sizes and the layout picked for it.
     */
    companion object {
        private var TinySize = DpSize(50.dp, 100.dp)
        private var SmallSize = DpSize(165.dp, 100.dp)
        private var SmallRectangleSize = DpSize(270.dp, 100.dp)
        private var RectangleSize = DpSize(360.dp, 100.dp)
        private var TallRectangleSize = DpSize(360.dp, 220.dp)

        /**
         * Redraws the widget when today's data is already loaded (unless [forceUpdate] is set),
         * otherwise fetches new data for it.
         */
        suspend fun updateWidget(context: Context, appWidgetId: Int, forceUpdate: Boolean = false) {
            // Prefs is initialised here as in provideGlance, so this method also works when called
            // outside a Glance session.
            Prefs.init(context)
            val handler = WidgetApiHandler.getHandler(appWidgetId)
            val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
            // Only Available data carries a dataDate, so Loading, Configure and Unavailable states
            // all go straight to a fetch.
            if (handler.currentInfo.value is WidgetInfo.Available) {
                // Example: data dated today with forceUpdate false only redraws; the same data
                // with forceUpdate true, or data dated yesterday, triggers getWidgetData instead.
                if ((handler.currentInfo.value as WidgetInfo.Available).dataDate == LocalDate.now() && !forceUpdate) {
                    // update re-runs provideGlance for this glanceId, so the redraw reads the
                    // handler's current state again without a network call.
                    MyAppWidget().update(context, glanceId)
                } else {
                    handler.getWidgetData(appWidgetId, context, glanceId)
                }
            } else {
                handler.getWidgetData(appWidgetId, context, glanceId)
            }
        }
    }

    /**
     * With Responsive mode Glance composes the content once per listed size, and LocalSize.current
     * is exactly that size during each pass, which is what the when in MyContent relies on.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(TinySize, SmallSize, SmallRectangleSize, RectangleSize, TallRectangleSize)
    )

    /**
     * Banners shown at the top and bottom of the widget on the day the Pro subscription expires.
     */
    @Composable
    fun ExpireToday(context: Context) {
        // Each Row fills the whole area and pins its 20dp banner to the top or bottom edge, so the
        // two banners sit at opposite edges when drawn over the widget body.
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = GlanceModifier.fillMaxWidth().height(20.dp).background(Color.Yellow.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = context.getString(R.string.expire_today_top),
                    style = TextStyle(fontSize = 15.sp)
                )
            }
        }
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.Bottom
        ) {
            Box(
                modifier = GlanceModifier.fillMaxWidth().background(Color.Red.copy(alpha = 0.5f)).height(20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = context.getString(R.string.expire_today_bottom),
                    style = TextStyle(fontSize = 15.sp)
                )
            }
        }
    }

    /**
     * Shows the area name above the current-hour price, both in one line with the font fitted to
     * the pixel width of SmallSize.
     */
    @Composable
    fun Small(
        context: Context,
        appWidgetId: Int,
        widgetInfo: WidgetInfo.Available,
        showExpire: Boolean,
        onClick: Action
    ) {
        val textModifier = GlanceModifier.fillMaxWidth()
        // Pricehelper is given the widget id as well as the data, so the displayed text can differ
        // between widgets showing the same data.
        val currentHour = Pricehelper.getCurrentHour(appWidgetId, widgetInfo.currentData)
        AppWidgetColumn(
            modifier = appWidgetBackgroundModifier().clickable(onClick).background(GlanceTheme.colors.background)
        ) {
            Text(
                text = widgetInfo.currentData.areaName,
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.onBackground,
                    fontSize = fitFontSize(widgetInfo.currentData.areaName, dpToPx(SmallSize.width).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
            Text(
                text = currentHour,
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = fitFontSize(currentHour, dpToPx(SmallSize.width).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
        }
        if (showExpire) {
            ExpireToday(context)
        }
    }

    /**
     * Adds a row of low, average and high prices under the Small layout; all text is fitted
     * against SmallSize width, so header and current price get the same sizes as in Small.
     */
    @Composable
    fun SmallRectangle(
        context: Context,
        appWidgetId: Int,
        widgetInfo: WidgetInfo.Available,
        showExpire: Boolean,
        onClick: Action
    ) {
        val textModifier = GlanceModifier.fillMaxWidth()
        val currentHour = Pricehelper.getCurrentHour(appWidgetId, widgetInfo.currentData)
        val lowPrice = Pricehelper.getLowPrice(appWidgetId, widgetInfo.currentData)
        val highPrice = Pricehelper.getHighPrice(appWidgetId, widgetInfo.currentData)
        val average = Pricehelper.getAverage(appWidgetId, widgetInfo.currentData)
        AppWidgetColumn(
            modifier = appWidgetBackgroundModifier().clickable(onClick).background(GlanceTheme.colors.background)
        ) {
            val header = widgetInfo.currentData.areaName
            Text(
                text = header,
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.onBackground,
                    fontSize = fitFontSize(widgetInfo.currentData.areaName, dpToPx(SmallSize.width).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
            Text(
                text = currentHour,
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = fitFontSize(currentHour, dpToPx(SmallSize.width).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
            // Low, average and high price side by side, each at half the fitted size
            Row(
                modifier = textModifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each price is drawn at half its fitted size; for example a fitted 40sp becomes
                // 20sp, leaving room for three values in one row.
                Text(
                    text = lowPrice,
                    style = TextStyle(
                        color = ColorProvider(Color.Green),
                        fontSize = fitFontSize(lowPrice, dpToPx(SmallSize.width).toInt()) / 2,
                        textAlign = TextAlign.Left
                    ),
                    maxLines = 1
                )
                // The two weighted spacers share the spare width equally, pushing the low price to
                // the left edge, the average to the middle and the high price to the right.
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = average,
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = fitFontSize(average, dpToPx(SmallSize.width).toInt()) / 2,
                        textAlign = TextAlign.Center
                    ),
                    maxLines = 1
                )
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = highPrice,
                    style = TextStyle(
                        color = ColorProvider(Color.Red),
                        fontSize = fitFontSize(highPrice, dpToPx(SmallSize.width).toInt()) / 2,
                        textAlign = TextAlign.Right
                    ),
                    maxLines = 1
                )
            }
        }
        if (showExpire) {
            ExpireToday(context)
        }
    }

    /**
     * Four-circle layout that also gets the area name and the pixel width of TallRectangleSize for
     * sizing it.
     */
    @Composable
    fun TallRectangle(
        context: Context,
        appWidgetId: Int,
        widgetInfo: WidgetInfo.Available,
        showExpire: Boolean,
        onClick: Action
    ) {
        val currentHour = Pricehelper.getCurrentHour(appWidgetId, widgetInfo.currentData)
        val lowPrice = Pricehelper.getLowPrice(appWidgetId, widgetInfo.currentData)
        val highPrice = Pricehelper.getHighPrice(appWidgetId, widgetInfo.currentData)
        val average = Pricehelper.getAverage(appWidgetId, widgetInfo.currentData)
        // Circle size is a quarter of the width in dp; at 360dp this gives 90.
        val circleSize = LocalSize.current.width.value / 4
        AppWidgetColumn(
            modifier = appWidgetBackgroundModifier().clickable(onClick).background(GlanceTheme.colors.background)
        ) {
            FourCirclePresentation(
                context,
                circleSize,
                currentHour,
                lowPrice,
                highPrice,
                average,
                widgetInfo.currentData.areaName,
                dpToPx(TallRectangleSize.width).toInt()
            )
        }
        if (showExpire) {
            ExpireToday(context)
        }
    }

    /**
     * Splits the current-hour text on whitespace and draws the first two parts on separate lines;
     * the text must contain at least one whitespace run, or split[1] is out of range.
     */
    @Composable
    fun Tiny(
        context: Context,
        appWidgetId: Int,
        widgetInfo: WidgetInfo.Available,
        showExpire: Boolean,
        onClick: Action
    ) {
        val textModifier = GlanceModifier.fillMaxWidth()
        val currentHour = Pricehelper.getCurrentHour(appWidgetId, widgetInfo.currentData)
        // Example: "A B" gives ["A", "B"]; any parts after the second are not drawn.
        val split = currentHour.split(Regex("\\s+"))
        AppWidgetColumn(
            modifier = appWidgetBackgroundModifier().clickable(onClick).background(GlanceTheme.colors.background)
        ) {
            Text(
                text = split[0],
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = fitFontSize(split[0], dpToPx(TinySize.width - 3.dp).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
            Text(
                text = split[1],
                modifier = textModifier,
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = fitFontSize(split[1], dpToPx(TinySize.width).toInt()),
                    textAlign = TextAlign.Center
                ),
                maxLines = 1
            )
        }
        if (showExpire) {
            ExpireToday(context)
        }
    }

    /**
     * Same four-circle layout as TallRectangle, but without the area name and width arguments.
     */
    @Composable
    fun Rectangle(
        context: Context,
        appWidgetId: Int,
        widgetInfo: WidgetInfo.Available,
        showExpire: Boolean,
        onClick: Action
    ) {
        val currentHour = Pricehelper.getCurrentHour(appWidgetId, widgetInfo.currentData)
        val lowPrice = Pricehelper.getLowPrice(appWidgetId, widgetInfo.currentData)
        val highPrice = Pricehelper.getHighPrice(appWidgetId, widgetInfo.currentData)
        val average = Pricehelper.getAverage(appWidgetId, widgetInfo.currentData)
        val circleSize = LocalSize.current.width.value / 4
        AppWidgetColumn(
            modifier = appWidgetBackgroundModifier().clickable(onClick).background(GlanceTheme.colors.background)
        ) {
            FourCirclePresentation(
                context,
                circleSize,
                currentHour,
                lowPrice,
                highPrice,
                average
            )
        }
        if (showExpire) {
            ExpireToday(context)
        }
    }


    @Composable
    private fun MyContent(context: Context, appWidgetId: Int) {
        // Default click launches the main app; replaced below when Pro is expiring or expired.
        var onClick: Action = actionRunCallback<LaunchMainApp>()
        val prefs = AppSettings.getPreferences(context)
        // A missing or null value is read as an empty string, which the blank check below treats
        // as expired.
        val lastExpiredAsString = prefs.getString("isProExpired", "") ?: ""
        // Pro is treated as expired when no date is stored or the day after the stored date has passed
        var expiresToday = false
        val isExpired: Boolean
        if (!lastExpiredAsString.isBlank()) {
            val lastExpired = LocalDate.parse(lastExpiredAsString)
            if (lastExpired.plusDays(1) == LocalDate.now()) {
                expiresToday = true
            }
            isExpired = lastExpired.plusDays(1) < LocalDate.now()
        } else {
            isExpired = true
        }
        // Both the expiring and expired cases launch the app with a widget update instead of a
        // plain launch.
        if (expiresToday || isExpired) {
            onClick = actionRunCallback<LaunchMainAppWithWidgetUpdate>()
        }

        // The expired message returns before the handler is read, so no data is fetched or shown
        // while Pro is expired.
        if (isExpired) {
            GlanceTheme {
                AppWidgetColumn(
                    modifier = appWidgetBackgroundModifier().background(Color.LightGray).clickable(onClick).fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = context.getString(R.string.pro_expired_message),
                        style = TextStyle(textAlign = TextAlign.Center)
                    )
                }
            }
            return
        }

        val handler = WidgetApiHandler.getHandler(appWidgetId)
        // On a handler's first use, composition blocks until updateWidget finishes, so the first
        // frame already reflects a redraw or fetch.
        if (handler.justCreated) {
            runBlocking {
                updateWidget(context, appWidgetId)
            }
        }
        // Any new value set on currentInfo recomposes this content, so state changes from
        // getWidgetData show without another update call.
        val currentInfo by handler.currentInfo.collectAsState()
        val size = LocalSize.current
        GlanceTheme {
            when (val widgetInfo = currentInfo) {
                WidgetInfo.Loading -> {
                    AppWidgetBox(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                is WidgetInfo.Configure -> {
                    // Configure offers only a refresh button; its label is a literal rather than a
                    // string resource.
                    Button(text = "Refresh", onClick = actionRunCallback<RefreshAction>())
                }

                is WidgetInfo.Available -> {
                    // Sizes are matched exactly; any size not in the list draws nothing, which
                    // Responsive mode avoids by only passing listed sizes.
                    when (size) {
                        TinySize -> Tiny(context, appWidgetId, widgetInfo, expiresToday, onClick)
                        SmallSize -> Small(context, appWidgetId, widgetInfo, expiresToday, onClick)
                        SmallRectangleSize -> SmallRectangle(context, appWidgetId, widgetInfo, expiresToday, onClick)
                        RectangleSize -> Rectangle(context, appWidgetId, widgetInfo, expiresToday, onClick)
                        TallRectangleSize -> TallRectangle(context, appWidgetId, widgetInfo, expiresToday, onClick)
                        else -> {}
                    }
                }

                is WidgetInfo.Unavailable -> {
                    // Unavailable data shows a message and a refresh button on a yellow
                    // background; the Pro click action is not attached here.
                    AppWidgetColumn(
                        modifier = appWidgetBackgroundModifier().background(Color.Yellow),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = context.getString(R.string.data_unavailable))
                        Button(
                            text = context.getString(R.string.refresh),
                            onClick = actionRunCallback<RefreshAction>()
                        )
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Glance calls this for each session; the integer id is looked up because WidgetApiHandler and
     * Pricehelper are keyed by it.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        Prefs.init(context)
        val manager = GlanceAppWidgetManager(context)
        val appWidgetId = manager.getAppWidgetId(id)
        // Composition uses the context and widget id fixed here; the log line runs on every
        // recomposition.
        provideContent {
            Log.d("MyContent", "Called my content...")
            MyContent(context, appWidgetId)
        }
    }

}
