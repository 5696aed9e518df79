/*
 * Builds Glance app-widget layouts that show four prices as colored rings with captions.
 * AppWidgetBox and AppWidgetColumn wrap their content in one shared background modifier. That
 * modifier fills the widget, pads it and rounds its corners, using the system widget radii on
 * Android 12 and later. FourCirclePresentation draws an optional note, a row of four
 * ColorCircleWithText rings, and then a row of captions. Text sizes come from fitTextSize, which
 * measures text with a TextPaint at the system display density and shrinks it until it fits a
 * pixel width, so dpToPx converts each dp width before it is passed in.
 */
package widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.text.TextPaint
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.glance.GlanceTheme
import com.quanelio.spotprisen.R
import java.util.Arrays
import java.util.Comparator

@Composable
fun AppWidgetBox(
    modifier: GlanceModifier = GlanceModifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit
) {
    // The shared background goes first, so any modifiers the caller passes are chained after the
    // fill, padding, background and corner radius.
    Box(
        modifier = appWidgetBackgroundModifier().then(modifier),
        contentAlignment = contentAlignment,
        content = content
    )
}

@Composable
fun AppWidgetColumn(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit
) {
    // As in AppWidgetBox, caller modifiers follow the shared background; by default the content is
    // centered on both axes.
    Column(
        modifier = appWidgetBackgroundModifier().then(modifier),
        verticalAlignment = verticalAlignment,
        horizontalAlignment = horizontalAlignment,
        content = content
    )
}

@Composable
internal fun appWidgetBackgroundModifier(): GlanceModifier {
    // Fills the widget, insets it by 1.5dp, marks the view as the widget background for the
    // launcher and paints the theme background color.
    var modifier = GlanceModifier
        .fillMaxSize()
        .padding(1.5.dp)
        .appWidgetBackground()
        .background(GlanceTheme.colors.background)
    // The last corner radius wins, so the launcher's widget radius comes after the inner one.
    modifier = modifier.applyInnerCorners()
    modifier = modifier.applyWidgetCorners()
    return modifier
}

internal fun GlanceModifier.applyWidgetCorners(): GlanceModifier {
    // Android 12 (API 31) and later read the launcher's widget radius from a system dimension;
    // older versions fall back to a fixed 16dp.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else {
        cornerRadius(16.dp)
    }
}

internal fun GlanceModifier.applyInnerCorners(): GlanceModifier {
    // Uses the same version split as applyWidgetCorners, with a fixed 8dp fallback for the inner
    // radius.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        cornerRadius(android.R.dimen.system_app_widget_inner_radius)
    } else {
        cornerRadius(8.dp)
    }
}

@Composable
internal fun ColorCircleWithText(text: String, size: Float, backgroundColor: ColorProvider, ringColor: ColorProvider, textColor: ColorProvider) {
    // A corner radius of half the side turns each square box into a circle.
    val radius = (size / 2).dp
    // The inner disk is 15dp smaller than the outer one, which leaves a 7.5dp ring of ringColor on
    // each side.
    val defaultSize = 15f
    // Only the first two whitespace-separated parts of text are shown, one per line, so text needs
    // at least two parts or the lines[1] read throws.
    val lines = text.split(Regex("\\s+"))
    Box(
        GlanceModifier
            .cornerRadius(radius)
            .background(ringColor)
            .width(size.dp)
            .height(size.dp),
        contentAlignment = Alignment.Center
    )
    {
        Box(
            GlanceModifier
                .cornerRadius(radius)
                .background(backgroundColor)
                .width((size - defaultSize).dp)
                .height((size - defaultSize).dp),
            contentAlignment = Alignment.Center
        )
        {
            Column(
                GlanceModifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically,
            )
            {
                // The first line may span size minus 45dp; for size 100 that is 55dp, converted to
                // pixels for fitTextSize.
                Text(
                    text = lines[0],
                    style = TextStyle(
                        color = textColor,
                        fontSize = fitTextSize(
                            lines[0],
                            dpToPx(size - 3 *defaultSize).toInt(),
                        ),
                        textAlign = TextAlign.Center,
                    ),
                    maxLines = 1,
                )
                // The second line gets 15dp less, 40dp for size 100, so it usually ends up in a
                // smaller font than the first.
                Text(
                    text = lines[1],
                    style = TextStyle(
                        color = textColor,
                        fontSize = fitTextSize(
                            lines[1],
                            dpToPx(size - 4 *defaultSize).toInt(),
                        ),
                        textAlign = TextAlign.Center,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}


// Shrinks the font size in 5% steps until the text fits in the given pixel width.
fun fitTextSize(text: String, width: Int, maxSize: Float = 30f): TextUnit {
    // Starts at maxSize, 30 by default, and tries 30, 28.5, 27.075 and so on.
    var size = maxSize
    val rect = Rect()
    val paint: Paint = TextPaint()
    // Measuring happens at density times size in pixels, ignoring the user font scale; dividing by
    // fontScale on return cancels the scaling Android applies to sp, so the drawn text matches
    // what was measured.
    val fontScale = Resources.getSystem().configuration.fontScale
    do {
        paint.textSize = Resources.getSystem().displayMetrics.density * size
        paint.getTextBounds(text, 0, text.length, rect)
        // Empty text has zero-width bounds and fits at maxSize on the first pass.
        if (width >= rect.width()) {
            return (size / fontScale).sp
        }
        size *= 0.95f
    } while (size > 0f)
    // Reached only if size falls to zero without any fit, which leaves the size to the Text
    // default.
    return TextUnit.Unspecified
}

/**
 * Uses the system display density rather than a Context's; for example, 40dp at density 2.75 gives
 * 110px.
 */
fun dpToPx(size: Float): Float {
    return size * Resources.getSystem().displayMetrics.density
}

fun dpToPx(size: Dp): Float = dpToPx(size.value)

@Composable
internal fun FourCirclePresentation(context: Context, size: Float, currentPrice: String, lowPrice: String, highPrice: String, averagePrice: String, note: String = "", noteSize: Int = 0) {
    val titles = arrayOf(context.getString(R.string.current), context.getString(R.string.average), context.getString(R.string.high), context.getString(R.string.low))
    // Titles are compared by character count, not measured width, and the longest one sets one
    // shared size for all four captions.
    val longestTitle = Arrays.stream(titles).max(Comparator.comparingInt(StringLengthFunction)).orElse("")
    // Captions may use the circle width in pixels less 5 pixels.
    val titleSize = fitTextSize(longestTitle, (dpToPx(size).toInt()) - 5 )

    // noteSize is the pixel width the note must fit into; a blank note or a zero width skips the
    // note.
    if (note.isNotBlank() && noteSize != 0) {
        val calculatedSize = fitTextSize(note, noteSize)
        Text(
            text = note,
            modifier = GlanceModifier.fillMaxWidth(),
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = calculatedSize,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
        )
    }
    // Each Spacer takes defaultWeight, so the free width is split evenly over the three gaps and
    // the four circles spread edge to edge.
    Row(
        GlanceModifier
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circles go current, average, high, low, matching the order of titles, so each caption
        // under a circle names its price.
        ColorCircleWithText(currentPrice, size = size, backgroundColor = GlanceTheme.colors.background, ringColor = ColorProvider(Color(252, 245, 95)), textColor = GlanceTheme.colors.onSurface)
        Spacer(modifier = GlanceModifier.defaultWeight())
        ColorCircleWithText(averagePrice, size = size, backgroundColor = GlanceTheme.colors.background, ringColor = ColorProvider(Color(255, 172, 28)), textColor = GlanceTheme.colors.onSurface)
        Spacer(modifier = GlanceModifier.defaultWeight())
        ColorCircleWithText(highPrice, size = size, backgroundColor = GlanceTheme.colors.background, ringColor = ColorProvider(Color.Red), textColor = GlanceTheme.colors.onSurface)
        Spacer(modifier = GlanceModifier.defaultWeight())
        ColorCircleWithText(lowPrice, size = size, backgroundColor = GlanceTheme.colors.background, ringColor = ColorProvider(Color.Green), textColor = GlanceTheme.colors.onSurface)
    }
    // The caption row uses the same condition as the note, so captions appear only when a note is
    // shown.
    if (note.isNotBlank() && noteSize != 0) {
        Row(
            GlanceModifier
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each caption is as wide as a circle, which keeps it centered under its ring.
            Text(
                text = titles[0],
                modifier = GlanceModifier.width(size.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = titleSize,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = titles[1],
                modifier = GlanceModifier.width(size.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = titleSize,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = titles[2],
                modifier = GlanceModifier.width(size.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = titleSize,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = titles[3],
                modifier = GlanceModifier.width(size.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = titleSize,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
        }
    }
}
