/*
 * Draws a Glance app widget for a portfolio status. The whole widget is one full-size column with
 * the theme's widget background, and tapping it starts the given intent. What goes inside depends
 * on the status variant. Loaded shows the value, its change coloured by direction and by how light
 * the background is, and a name banner at the bottom. Unsupported and Error show a centered
 * message from PortfolioStatusSingletons, while Initial leaves the column empty.
 */
package app.portfolio.glance

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDefaults
import androidx.glance.unit.ColorProvider
import app.theme.ThemeColors

@Composable
fun PortfolioStatus(status: StockStatus, intent: Intent) {
    Column(
        modifier =
            GlanceModifier.fillMaxSize()
                .background(GlanceTheme.colors.widgetBackground)
                .clickable(actionStartActivity(intent)),
    ) {
        // Initial adds no children, so the widget still shows its background and still opens the
        // intent on tap before any data arrives.
        when (status) {
            StockStatus.Initial -> {}
            is StockStatus.Loaded -> PortfolioStatusLoaded(status)
            StockStatus.Unsupported -> PortfolioStatusUnsupported()
            StockStatus.Error -> PortfolioStatusError()
        }
    }
}

@Composable
private fun ColumnScope.PortfolioStatusError() {
    // Two default-weight spacers, one above and one below, split the leftover height equally,
    // which centers the message vertically.
    Spacer(modifier = GlanceModifier.defaultWeight())
    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = PortfolioStatusSingletons.errorMessage,
    )
    Spacer(modifier = GlanceModifier.defaultWeight())
}

@Composable
private fun ColumnScope.PortfolioStatusLoaded(status: StockStatus.Loaded) {
    val context = LocalContext.current
    val valueChangeDirection = status.valueChangeDirection
    // The theme background is resolved for the current context, because its actual color can
    // differ between themes. calculateLuminance returns a value from 0 to 1, so white (1.0) counts
    // as light and black (0.0) counts as dark.
    val backgroundIsLight =
        ColorUtils.calculateLuminance(GlanceTheme.colors.background.getColor(context).toArgb()) > 0.5
    // Only the sign of the direction matters. For example, a dark background with direction -3
    // picks negativeOnDark, and a direction of exactly zero falls to the theme's plain
    // onBackground color.
    val valueChangeColor =
        when {
            // State when the value has recently increased while the background is considered to be
            // lightish.
            (backgroundIsLight && valueChangeDirection > 0) -> ColorProvider(ThemeColors.positiveOnLight)
            // State when the value has recently decreased while the background is considered to be
            // lightish.
            (backgroundIsLight && valueChangeDirection < 0) -> ColorProvider(ThemeColors.negativeOnLight)
            // State when the value has recently increased while the background is considered to be
            // darkish.
            (!backgroundIsLight && valueChangeDirection > 0) -> ColorProvider(ThemeColors.positiveOnDark)
            // State when the value has recently decreased while the background is considered to be
            // darkish.
            (!backgroundIsLight && valueChangeDirection < 0) -> ColorProvider(ThemeColors.negativeOnDark)
            // State when the value hasn't recently changed.
            else -> GlanceTheme.colors.onBackground
        }

    // The weighted spacers above and below center the value block in the height left over after
    // the name banner.
    Spacer(modifier = GlanceModifier.defaultWeight())
    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With maxLines set to 1, a long value is cut off instead of wrapping and pushing the
        // banner down.
        Text(
            text = status.value,
            style = TextDefaults.defaultTextStyle.copy(
                color = GlanceTheme.colors.onBackground,
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )

        Spacer(modifier = GlanceModifier.height(4.dp))

        Text(
            text = status.valueChange,
            style = TextDefaults.defaultTextStyle.copy(
                color = valueChangeColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }
    Spacer(modifier = GlanceModifier.defaultWeight())

    // The banner is the last child, so it sits at the bottom edge beneath the weighted spacers.
    Box(
        modifier =
            GlanceModifier.background(GlanceTheme.colors.primaryContainer)
                .fillMaxWidth()
                .padding(8.dp, 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = status.name,
            style = TextDefaults.defaultTextStyle.copy(
                color = GlanceTheme.colors.onPrimaryContainer,
                fontSize = 13.sp,
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun ColumnScope.PortfolioStatusUnsupported() {
    // This uses the same centered layout as the error case, with only the message lambda changed.
    Spacer(modifier = GlanceModifier.defaultWeight())
    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = PortfolioStatusSingletons.unsupportedMessage,
    )
    Spacer(modifier = GlanceModifier.defaultWeight())
}
