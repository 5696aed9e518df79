package com.quanelio.spotprisen

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.quanelio.spotprisen.spotprisen.MainActivity
import com.quanelio.spotprisen.widget.MyAppWidget
import com.quanelio.spotprisen.widget.MyAppWidgetReceiver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.PriceApiServer

/** What the launcher and the Dart side do, for the tests and the start. */
object Host {
    /**
     * A sentinel for notImplemented, told apart from a null success by identity.
     */
    val NOT_IMPLEMENTED = Any()

    /** The price API stand-in on 127.0.0.1, started once; ApiHandler reads its URL. */
    val api: PriceApiServer by lazy {
        PriceApiServer().also { System.setProperty("priceApi.baseUrl", it.start()) }
    }

    /**
     * The host's part before a test or the start: the price API stand-in, and WorkManager (which
     * the manifest's InitializationProvider starts on a device) with an in-memory database.
     */
    fun start(context: Context) {
        // Touching the lazy api starts the server and sets the base URL before any handler reads
        // it.
        api
        val configuration = Configuration.Builder().build()
        val taskExecutor = WorkManagerTaskExecutor(configuration.taskExecutor)
        // Replaces the WorkManager instance, so it must run before any widget update schedules
        // work.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, taskExecutor, true))
    }

    /** Binds [appWidgetId] to this app's widget, as a launcher does when the widget is placed. */
    fun placeWidget(context: Context, appWidgetId: Int): GlanceId {
        val info = AppWidgetProviderInfo()
        info.provider = ComponentName(context, MyAppWidgetReceiver::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(info)
        manager.addBoundWidget(appWidgetId, info)
        // The GlanceId is taken from Glance's own lookup of the bound id.
        return runBlocking { GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId) }
    }

    /** Draws the widget at [size] as the launcher does, and returns its views. */
    fun drawWidget(context: Context, glanceId: GlanceId, size: DpSize): View {
        val views = runBlocking { MyAppWidget().compose(context, glanceId, size = size) }
        // apply inflates the RemoteViews into real views under a throwaway parent.
        return views.apply(context, FrameLayout(context))
    }

    /** [view] and every view below it, in drawing order. */
    fun views(view: View): List<View> = listOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Runs the main looper until [done] holds or [millis] have passed, for work that ends on other threads. */
    fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        // 5000 ms gives 100 rounds of 50 ms. A millis under 50 runs no round and returns false.
        for (i in 0 until millis / 50) {
            // Idling first runs posted main-thread work before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** Sends a method call on the whereto channel, as the Dart side does, and returns the answer. */
    fun askDart(activity: MainActivity, method: String): Any? {
        var answer: Any? = null
        activity.getFlutterEngine()!!.dartExecutor.binaryMessenger.send(
            "com.quanelio.spotprisen/whereto", MethodCall(method),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = result
                }

                override fun notImplemented() {
                    answer = NOT_IMPLEMENTED
                }
            })
        // Read right after send, so only a reply given during send is seen. Otherwise this is
        // null.
        return answer
    }
}
