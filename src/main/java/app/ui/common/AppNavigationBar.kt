/*
 * Draws the app's bottom navigation bar with four items: profiles, investments, reports and tools.
 * If the wide-screen composition local is true, it draws only an empty spacer instead. Each item
 * is highlighted by comparing the caller's current destination with its own destination. Taps are
 * reported through onNavigate, which leaves the actual navigation to the caller. A second
 * composition local, for edge-to-edge drawing, decides whether the bar reserves space for the
 * system navigation inset.
 */
package app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import `in`.synoren.myportfolio.R
import app.theme.LocalEdgeToEdge
import app.theme.LocalWideScreen
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination

/**
 * currentScreen only decides which item is marked selected. onNavigate receives the tapped item's
 * destination on every click, including a click on the item that is already selected.
 */
@Composable
fun AppNavigationBar(currentScreen: Destination, onNavigate: (Destination) -> Unit) {
    // When true, the function emits only a Spacer with a bare Modifier, which takes up no size,
    // and returns before any item is composed.
    if (LocalWideScreen.current) {
        // Hide the navigation bar
        Spacer(modifier = Modifier)
        return
    }
    // Unless the activity draws edge to edge, the bottom inset is zero, so the bar is not padded
    // above the system navigation area.
    NavigationBar(windowInsets = if (!LocalEdgeToEdge.current) WindowInsets(bottom = 0) else {
        NavigationBarDefaults.windowInsets
    }) {
        // Each item uses the same string resource for the icon's content description and for the
        // label. The label is cut to one ellipsized line so that long text cannot grow the bar.
        NavigationBarItem(
            icon = {
                Icon(imageVector = Icons.Filled.Person, contentDescription = stringResource(R.string.profiles))
            },
            label = {
                Text(
                    text = stringResource(R.string.profiles),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            selected = currentScreen == Destination.Profiles,
            onClick = { onNavigate(Destination.Profiles) }
        )
        // Selection compares against an Investments destination built with its default arguments,
        // while a tap always opens Investments on the MutualFunds page.
        NavigationBarItem(
            icon = {
                Icon(
                    painter = painterResource(R.drawable.ic_investments),
                    contentDescription = stringResource(R.string.investments)
                )
            },
            label = {
                Text(
                    text = stringResource(R.string.investments),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            selected = currentScreen == Destination.Investments(),
            onClick = { onNavigate(Destination.Investments(page = AssetType.MutualFunds)) }
        )
        // The ShowChart icon comes from the auto-mirrored set, so it flips in right-to-left
        // layouts.
        NavigationBarItem(
            icon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ShowChart,
                    contentDescription = stringResource(R.string.reports)
                )
            },
            label = {
                Text(
                    text = stringResource(R.string.reports),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            selected = currentScreen == Destination.Reports,
            onClick = { onNavigate(Destination.Reports) }
        )
        NavigationBarItem(
            icon = {
                Icon(imageVector = Icons.Filled.Build, contentDescription = stringResource(R.string.tools))
            },
            label = {
                Text(
                    text = stringResource(R.string.tools),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            selected = currentScreen == Destination.Tools,
            onClick = { onNavigate(Destination.Tools) }
        )
    }
}
