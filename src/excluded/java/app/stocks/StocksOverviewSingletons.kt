/*
 * Keeps composable slot lambdas as fields of one object, so each lambda is built once and the same
 * instance is reused wherever it is passed. One draws a title text, three draw icons and one draws
 * a spacer.
 */
package app.stocks

import androidx.compose.foundation.layout.K_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.theme.LocalWideScreen
import W.o_2

internal object StocksOverviewSingletons {
    /**
     * Reads LocalWideScreen during composition, so the title switches between the two string
     * resources when that local changes.
     */
    val emptyListContent: @Composable () -> Unit = {
        Text(stringResource(if (LocalWideScreen.current) Strings.stocksTitleDark else Strings.stocksTitleLight))
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, as with the other two
     * icons below.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(U.a_2.a(Icons.AutoMirrored.Default), contentDescription = null)
    }

    val spacerContent: @Composable () -> Unit =
        { Spacer(K_2.x(Modifier, 1.dp)) }

    val labelContent: @Composable () -> Unit = {
        Icon(W.a_2.a(Icons.Default), contentDescription = null)
    }

    val filterContent: @Composable () -> Unit = {
        Icon(o_2.a(Icons.Default), contentDescription = null)
    }
}
