/*
 * Shows the summary of one SGB holding, chosen by id, in a scaffold with a top app bar, a floating
 * add button and a scrollable body. rememberSgbOverviewState keeps a single SgbOverviewState and
 * launches its load. The screen then renders that state's overview property through
 * OverviewStatus. Because overview is Compose state, a finished load recomposes the body without
 * any extra wiring. The add button opens the purchase-entry activity for the same id, and inset
 * handling differs between wide and narrow layouts.
 */
package `in`.synoren.myportfolio.ui.sgb

import `in`.synoren.myportfolio.ui.alwaysTrueState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.theme.LocalWideScreen
import app.ui.common.OverviewStatus
import app.ui.common.VerticalSpace
import app.portfolio.RevisionCounter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SgbOverviewScreen(
    id: Long,
    visible: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val stateOverview = rememberSgbOverviewState(id)
    // The pinned behaviour keeps the bar in place, and passing its nestedScrollConnection to the
    // Scaffold lets the bar observe scrolling in the body's verticalScroll.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text("SGB") },
                navigationIcon = {
                    if (visible) {
                        // The back arrow is only shown while visible is true; otherwise the bar
                        // has no navigation icon at all.
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {},
        floatingActionButton = {
            FloatingActionButton(onClick = {
                val intent = AddTransactionActivity.createNewPurchaseIntent(context, id)
                context.startActivity(intent)
            }, modifier = if (!LocalWideScreen.current) {
                // On narrow screens only the left and right navigation-bar insets pad the button,
                // while wide screens also apply the bottom inset.
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            } else {
                Modifier.windowInsetsPadding(WindowInsets.navigationBars)
            }) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
    ) { paddingValues ->
        if (alwaysTrueState.current) {
            // The Scaffold padding is applied before verticalScroll so content starts below the
            // top bar, and the inner 8.dp padding is applied after it, so it scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OverviewStatus(stateOverview.overview)
                // Leave room at the bottom so the floating action button does not cover the content
                VerticalSpace(
                    if (LocalWideScreen.current) {
                        val density = LocalDensity.current
                        // The bottom system-bar inset arrives in pixels and is converted with the
                        // current density, so a 48 px inset at density 2 gives 24.dp and a total
                        // spacer of 96.dp.
                        with(density) { WindowInsets.systemBars.getBottom(density).toDp() } + 72.dp
                    } else {
                        72.dp
                    }
                )
            }
        }
    }
}

@Composable
private fun rememberSgbOverviewState(id: Long): SgbOverviewState {
    val context = LocalContext.current
    // remember has no keys, so the same state object survives a change of id, and the effect below
    // reloads into it rather than creating a new one.
    val state = remember {
        SgbOverviewState()
    }
    // Reloads whenever id or RevisionCounter.getRevision() changes. A new key cancels the running load
    // and starts a fresh one, so an older result never overwrites a newer one.
    LaunchedEffect(id, RevisionCounter.getRevision()) {
        state.loadOverview(context, id)
    }
    return state
}
