/*
 * Holds one shared set of ready-made composable slot contents for the stock investment screens: a
 * trailing spacer for lazy lists, decorative icons, string-resource labels and a row-scoped button
 * label. Callers pass these lambdas into list items, icon slots, text slots and row slots instead
 * of writing inline lambdas.
 */
package app.stocks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.theme.LocalWideScreen
import app.ui.common.VerticalSpace
import app.ui.composables.enabledState
import T.a_2
import W.o_2

/**
 * The object creates each lambda once, on first access, so every caller reuses the same instance
 * rather than allocating a new lambda at each call site.
 */
internal object StockInvestmentComposables {

    val itemLambda: @Composable LazyItemScope.() -> Unit = {
        // Trailing list spacer; adds the bottom system inset to the base 80.dp when the locals allow it
        val padding = if (!enabledState.current && LocalWideScreen.current)
            with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() } + 80.dp
        else
            80.dp

        VerticalSpace(padding)
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, so any spoken meaning
     * has to come from the surrounding content.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = o_2.a(a_2.a.a()),
            contentDescription = null
        )
    }

    /**
     * stringResource reads the current configuration, so these labels follow locale changes on
     * recomposition.
     */
    val lambda3: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel3))
    }

    /**
     * lambda4 and lambda6 build identical icons, so changing one does not change the other.
     */
    val lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = U.d_2.a(a_2.a_3.a.a()),
            contentDescription = null
        )
    }

    val lambda5: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel5))
    }

    val lambda6: @Composable () -> Unit = {
        Icon(
            imageVector = U.d_2.a(a_2.a_3.a.a()),
            contentDescription = null
        )
    }

    val lambda7: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel7))
    }

    val lambda8: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel8))
    }

    val lambda9: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel9))
    }

    val lambda10: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel10))
    }

    val lambda11: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel11))
    }

    val lambda12: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel12))
    }

    val lambda13: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel13))
    }

    val lambda14: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel14))
    }

    val lambda15: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel15))
    }

    val lambda16: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel16))
    }

    val lambda17: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel17))
    }

    val lambda18: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel18))
    }

    val lambda19: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel19))
    }

    val lambda20: @Composable () -> Unit = {
        Text(stringResource(Strings.investmentLabel20))
    }

    /**
     * The RowScope receiver limits this lambda to row-scoped slots, such as a button's content.
     */
    val lambda21: @Composable RowScope.() -> Unit = {
        Text(stringResource(Strings.investmentButtonLabel))
    }
}
