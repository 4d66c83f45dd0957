/*
 * Holds ready-made composable lambdas for the deposits screen: a bottom spacer for a lazy list,
 * button and dialog labels, menu and field labels, and icons. Each lambda is a property of a
 * singleton object, so it is built once and every caller reuses the same instance. Labels are read
 * with stringResource at composition time, so they follow the current locale.
 */
package app.ui.deposits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.theme.LocalWideScreen
import app.ui.common.Space
import app.ui.composables.enabledState

public object DepositsSingletons {
  // Space below the last item, grown by the bottom inset when both flags call for it.
  public val lambda1: @Composable LazyItemScope.() -> Unit = {
    Space(
    height =       if (!enabledState.current && LocalWideScreen.current) {
        val density = LocalDensity.current
        // getBottom returns pixels, so the density scope converts them to dp before adding.
        with(density) { WindowInsets.navigationBars.getBottom(density).toDp() } + 80.dp
    } else {
        80.dp
    }, 
    )
}

  /**
   * The RowScope receiver lets this lambda fill a slot that takes Row-scoped content, such as a
   * button.
   */
  public val lambda2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.deposits_button))
}

  public val lambda3: @Composable () -> Unit = {
    Icon(W.o_2.a(Icons.Default), contentDescription = null)
}

  public val lambda4: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_first_choice))
}

  /**
   * contentDescription null makes accessibility services skip the icon; lambda7 draws the same
   * icon.
   */
  public val lambda5: @Composable () -> Unit = {
    Icon(U.d_2.a(Icons.AutoMirrored.Filled), contentDescription = null)
}

  public val lambda6: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_second_choice))
}

  public val lambda7: @Composable () -> Unit = {
    Icon(U.d_2.a(Icons.AutoMirrored.Filled), contentDescription = null)
}

  /**
   * lambda8 to lambda14 each show one menu string, in order from first to seventh.
   */
  public val lambda8: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_first))
}

  public val lambda9: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_second))
}

  public val lambda10: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_third))
}

  public val lambda11: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_fourth))
}

  public val lambda12: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_fifth))
}

  public val lambda13: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_sixth))
}

  public val lambda14: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_menu_seventh))
}

  public val lambda15: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_label_first))
}

  public val lambda16: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_label_second))
}

  public val lambda17: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_label_third))
}

  public val lambda18: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.deposits_dialog_confirm))
}

  /**
   * This label uses the platform's cancel string, not the app's own.
   */
  public val lambda19: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.cancel))
}

  public val lambda20: @Composable () -> Unit = {
    Text(stringResource(R.string.deposits_dialog_title))
}
}
