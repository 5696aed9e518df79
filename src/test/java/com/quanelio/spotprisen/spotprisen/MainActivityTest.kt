/*
 * Checks how MainActivity hands a widget's "whereTo" extra to Dart over the method channel. The
 * target is given once and then comes back as an empty string, each new intent replaces it, and
 * unknown methods are not implemented. The two widget launch actions open MainActivity without a
 * target and with the "buy" target.
 */
package com.quanelio.spotprisen.spotprisen

import android.content.Intent
import androidx.glance.action.actionParametersOf
import com.quanelio.spotprisen.Host
import com.quanelio.spotprisen.widget.LaunchMainApp
import com.quanelio.spotprisen.widget.LaunchMainAppWithWidgetUpdate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun handsTheTargetToDartOnce() {
        val activity = launch(Intent().putExtra("whereTo", "buy")).get()
        assertEquals("buy", Host.askDart(activity, "getWhereTo"))
        // The second call gets "" rather than "buy", because the target is cleared once it is
        // read.
        assertEquals("", Host.askDart(activity, "getWhereTo"))
    }

    @Test
    fun eachNewIntentReplacesTheTarget() {
        val controller = launch(Intent())
        // newIntent delivers the intent to the running activity rather than creating a new one.
        controller.newIntent(Intent().putExtra("whereTo", "buy"))
        assertEquals("buy", Host.askDart(controller.get(), "getWhereTo"))
        controller.newIntent(Intent().putExtra("other", 1))
        // An intent with no whereTo extra gives null, not the old "buy" and not "".
        assertNull(Host.askDart(controller.get(), "getWhereTo"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Host.askDart returns its NOT_IMPLEMENTED marker when the channel answers notImplemented.
        assertSame(Host.NOT_IMPLEMENTED, Host.askDart(launch(Intent()).get(), "getSomethingElse"))
    }

    @Test
    fun widgetTapsOpenTheApp() {
        val context = RuntimeEnvironment.getApplication()
        Host.start(context)
        val glanceId = Host.placeWidget(context, 11)
        runBlocking { LaunchMainApp().onAction(context, glanceId, actionParametersOf()) }
        val plain = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, plain.component!!.className)
        // The plain launch carries no extras, so MainActivity has no target to hand on.
        assertNull(plain.extras)

        runBlocking { LaunchMainAppWithWidgetUpdate().onAction(context, glanceId, actionParametersOf()) }
        val buy = shadowOf(context).nextStartedActivity
        // The update variant's intent carries a target that MainActivity reports as "buy".
        assertEquals("buy", Host.askDart(launch(buy).get(), "getWhereTo"))
    }
}
