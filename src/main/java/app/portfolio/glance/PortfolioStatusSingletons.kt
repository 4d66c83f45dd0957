/*
 * Holds the fixed message contents that PortfolioStatus shows for the Unsupported and Error
 * states. Each one is a composable ColumnScope extension lambda, so it can be passed straight in
 * as a Column's content. The lambdas are object properties, so each is created once when the
 * object is initialized and is reused on every composition.
 */
package app.portfolio.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceTheme
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDefaults

object PortfolioStatusSingletons {
    val unsupportedMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "This widget requires a subscription.",
            style = TextDefaults.defaultTextStyle.copy(
                color = GlanceTheme.colors.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            ),
        )
    }

    val errorMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "An error occurred.",
            style = TextDefaults.defaultTextStyle.copy(
                color = GlanceTheme.colors.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
