/*
 * Checks that fitTextSize returns a smaller size for longer text at the same pixel width, running
 * under Robolectric's native graphics mode.
 */
package widget

import android.content.res.Resources
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    @Test
    fun fitTextSizeShrinksLongTextToTheWidth() {
        val width = dpToPx(100.dp).toInt()
        val short = fitTextSize("12 øre", width)
        val long = fitTextSize("Norway - Kristiansand (NO2) and more", width)
        assertTrue(long.value < short.value)
        // Empty text gets 30 divided by the system font scale, so at a scale of 1.0 the value is
        // 30.
        assertEquals(30f / Resources.getSystem().configuration.fontScale, fitTextSize("", width).value)
    }
}
