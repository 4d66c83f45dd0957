/*
 * Stores the slot contents for a returns comparison screen as private lambdas and exposes each one
 * through a getter that returns the same stored instance. Most are fixed texts, icons or a 1.dp
 * spacer. The header spacer is the only one whose size depends on composition locals.
 */
package app.stocks

import E.d_2
import androidx.compose.foundation.layout.K_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.ui.components.VerticalSpacer
import app.ui.composables.enabledState

private val text1: @Composable () -> Unit = { Text(text = stringResource(id = Strings.compareReturnsText1)) }

private val icon2: @Composable () -> Unit = { Icon(imageVector = U.a_2.a(T.a_2.a_3.a.a()), contentDescription = null) }

private val spacer3: @Composable () -> Unit = { Spacer(modifier = K_2.x(Modifier, 1.dp)) }

private val icon4: @Composable () -> Unit = { Icon(imageVector = W.a_2.a(T.a_2.a.a()), contentDescription = null) }

// 72.dp, plus the size of the window inset while enabledState is false
private val headerSpacer5: @Composable d_2.() -> Unit = {
    VerticalSpacer(
        if (!enabledState.current) {
            // Density is read only in this branch, since only the inset needs converting.
            val density = LocalDensity.current
            val inset = D.d0_2.e(D.W_2.a, currentComposer, 6).c(density)
            // The pixel inset is converted with the density read above; for example, a 48 px inset
            // at density 2 gives 24.dp, for a 96.dp spacer.
            with(density) { inset.toDp() } + 72.dp
        } else {
            72.dp
        }
    )
}

private val icon6: @Composable () -> Unit = { Icon(imageVector = X.b_2.a(T.a_2.c_2.a), contentDescription = null) }

object CompareStocksReturnsComposables {
    fun getText1(): @Composable () -> Unit {
        return text1
    }

    fun getIcon2(): @Composable () -> Unit {
        return icon2
    }

    fun getSpacer3(): @Composable () -> Unit {
        return spacer3
    }

    fun getIcon4(): @Composable () -> Unit {
        return icon4
    }

    fun getHeaderSpacer5(): @Composable d_2.() -> Unit {
        return headerSpacer5
    }

    fun getIcon6(): @Composable () -> Unit {
        return icon6
    }
}
