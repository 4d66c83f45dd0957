/*
 * Holds the Compose slot contents for a split adjustment screen as private top-level lambdas and
 * hands each out through a getter on a singleton object. Every getter returns the same stored
 * lambda, so callers get one stable instance across recompositions instead of a new lambda each
 * time. The text pieces resolve their string resources only when they are composed. The icons come
 * from W and T calls.
 */
package app.stocks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

/**
 * Typed as a RowScope extension so it can fill a row-scoped slot such as button content; the label
 * is the platform's built-in OK string, not an entry in Strings.
 */
private val okButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = android.R.string.ok)) }

private val cancelButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = android.R.string.cancel)) }

private val text3: @Composable () -> Unit = { Text(text = stringResource(id = Strings.adjustSplitText3)) }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it; the
 * same holds for the other icons here.
 */
private val icon4: @Composable () -> Unit = { Icon(imageVector = W.f_2.a(T.a_2.a.a()), contentDescription = null) }

private val icon5: @Composable () -> Unit = { Icon(imageVector = W.i_2.a(T.a_2.a.a()), contentDescription = null) }

private val text6: @Composable () -> Unit = { Text(text = stringResource(id = Strings.adjustSplitText6)) }

private val text7: @Composable () -> Unit = { Text(text = stringResource(id = Strings.adjustSplitText7)) }

private val icon8: @Composable () -> Unit = { Icon(imageVector = W.j_2.a(T.a_2.b_2.a), contentDescription = null) }

private val text9: @Composable () -> Unit = { Text(text = stringResource(id = Strings.adjustSplitText9)) }

private val text10: @Composable () -> Unit = { Text(text = stringResource(id = Strings.adjustSplitText10)) }

object AdjustStockForSplitComposables {
    fun getOkButton(): @Composable RowScope.() -> Unit {
        return okButton
    }

    fun getText10(): @Composable () -> Unit {
        return text10
    }

    fun getCancelButton(): @Composable RowScope.() -> Unit {
        return cancelButton
    }

    fun getText3(): @Composable () -> Unit {
        return text3
    }

    fun getIcon4(): @Composable () -> Unit {
        return icon4
    }

    fun getIcon5(): @Composable () -> Unit {
        return icon5
    }

    fun getText6(): @Composable () -> Unit {
        return text6
    }

    fun getText7(): @Composable () -> Unit {
        return text7
    }

    fun getIcon8(): @Composable () -> Unit {
        return icon8
    }

    fun getText9(): @Composable () -> Unit {
        return text9
    }
}
