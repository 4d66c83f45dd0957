/*
 * Holds prebuilt composable lambdas: one spacer whose height depends on screen width, an enabled
 * flag and device density, and eighteen that each pass either a fixed pair of arguments to L0_2.b
 * or a localized string to y2_2.b. Because they are properties of an object, each lambda is
 * created once and every caller reuses that same instance, while the composition locals they read
 * are resolved freshly at each call.
 */
package app.sgb

import D.W_2
import D.d0_2
import T.a_2
import U.d_2
import W.o_2
import Z.L0_2
import Z.y2_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.theme.LocalWideScreen
import app.ui.common.VerticalSpace
import app.ui.composables.enabledState

internal object SgbComposableSingletons {
    // Trailing list spacer: 80dp, plus the inset height when not dark and enabled.
    val lambda1: @Composable (E.d_2.()->Unit) = { 
        VerticalSpace(
            height = (if (!LocalWideScreen.current && enabledState.current) {
                val density = LocalDensity.current
                // The chained result is converted to dp from pixels using the current density, so
                // at density 2.0 a value of 48px becomes 24dp, giving a 104dp spacer.
                with(density) { d0_2.e(W_2.a).c(density).toDp() } + 80.dp
            } else 80.dp)
        );
    };

    /**
     * Passes the result of o_2.a and a null second argument; lambda4 and lambda6 do the same with
     * d_2.a instead.
     */
    val lambda2: @Composable (()->Unit) = {    
        L0_2.b(
            o_2.a(a_2.a.a()),
            null
        );
    };

    /**
     * stringResource resolves against the current configuration during composition, so the text
     * can follow locale changes even though the lambda itself is created only once.
     */
    val lambda3: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.firstOption),
        );
    };
    
    val lambda4: @Composable (()->Unit) = {    
        L0_2.b(
            d_2.a(a_2.a_3.a.a()),
            null
        );
    };

    val lambda5: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.secondOption),
        );
    };
    
    /**
     * Same body as lambda4.
     */
    val lambda6: @Composable (()->Unit) = {    
        L0_2.b(
            d_2.a(a_2.a_3.a.a()),
            null
        );                                           
    };
    
    val lambda7: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.thirdOption),
        );
    };
    
    val lambda8: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.firstHeading),
        );
    };
    
    val lambda9: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.secondHeading),
        );
    };

    val lambda10: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.firstEntry),
        );
    };

    val lambda11: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.secondEntry),
        );
    };

    val lambda12: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.thirdEntry),
        );
    };

    val lambda13: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.fourthEntry),
        );
    };

    val lambda14: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.fifthEntry),
        );
    };

    val lambda15: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.sixthEntry),
        );
    };

    val lambda16: @Composable (()->Unit) = {    
        y2_2.b(
            stringResource(Strings.firstItem),
        );
    };

    val lambda17: @Composable (()->Unit) = {   
        y2_2.b(
            stringResource(Strings.secondItem),
        );
    };

    val lambda18: @Composable (()->Unit) = {              
        y2_2.b(
            stringResource(Strings.thirdItem),
        );
    };
    
    /**
     * The RowScope receiver means this lambda can only be invoked from row content, unlike lambda2
     * through lambda18, which take no receiver.
     */
    val lambda19: @Composable RowScope.() -> Unit = {
        y2_2.b(
            stringResource(Strings.textButtonLabel),
        );
    };
}
