/*
 * Builds the Compose screen that sets a portfolio's stock holdings beside mutual-fund schemes the
 * user picks, showing cost, pl and irr for each. The route entry point hands the profile id to
 * CompareStocksReturns, which keeps one CompareStocksReturnsState and renders every card from its
 * getters. Each user action (adding or removing a scheme, toggling a stock, linking a stock to a
 * scheme) launches a suspend call on that state in a composition-scoped coroutine, and the cards
 * then recompose from the updated getters. A stock is linked to a scheme through a single schemeId
 * value, with -1 meaning unlinked.
 */
package `in`.synoren.myportfolio.ui.stocks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.theme.MaterialThemeExt
import app.ui.common.BannerAd
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.logScreenView
import app.ui.composables.enabledState
import app.stocks.CompareStocksReturnsState
import app.stocks.MfDetails
import app.stocks.ReturnsDetails
import app.stocks.StockDetails
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.Profile
import kotlinx.coroutines.launch
import ui.mutualfunds.MfSchemeSelectionScreen

/**
 * Registers this screen under the CompareStocksReturns route, passing the profile's id as the
 * portfolio id and forwarding both navigation callbacks unchanged.
 */
fun NavGraphBuilder.compareStocksReturnsScreen(
	profile: Profile,
	onNavigateUp: () -> Unit,
	onNavigate: (Destination) -> Unit,
) =
	composable(Destination.CompareStocksReturns.route) {
		logScreenView("compare_stocks_returns")
		CompareStocksReturns(profile.id, onNavigateUp, onNavigate)
	}

/**
 * The state is saved with the class's own saver and keyed on portfolioId, so a different portfolio
 * gets a fresh instance. The LaunchedEffect runs reload on first composition, even for restored
 * state, and again whenever portfolioId or the value from RevisionCounter.getRevision() changes,
 * cancelling any reload still running.
 */
@Composable
private fun rememberCompareStocksReturnsState(portfolioId: Long): CompareStocksReturnsState {
	val state = rememberSaveable(portfolioId, saver = CompareStocksReturnsState.getSaver()) {
		CompareStocksReturnsState(portfolioId)
	}
	val context = LocalContext.current
	LaunchedEffect(portfolioId, RevisionCounter.getRevision()) { state.reload(context) }
	return state
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareStocksReturns(
	portfolioId: Long,
	onNavigateUp: () -> Unit,
	onNavigate: (Destination) -> Unit,
) {
	// Coroutines launched from this scope are cancelled when the screen leaves composition, so a
	// pending state update can be dropped on navigation.
	val state = rememberCompareStocksReturnsState(portfolioId)
	val scope = rememberCoroutineScope()
	val context = LocalContext.current
	// Saved so that the scheme picker stays open across configuration changes.
	val showSelectScreen = rememberSaveable { mutableStateOf(false) }

	// The picker is composed ahead of the Scaffold while the flag is set, and the flag is cleared
	// whatever the callback receives. A real id such as 42 starts addScheme, while -1 only closes
	// the picker.
	if(showSelectScreen.value) {
		MfSchemeSelectionScreen("", "Growth", onSchemeSelected = { schemeId ->
			// -1 means no scheme was picked
			if(schemeId != -1L) {
				scope.launch { state.addScheme(context, schemeId) }
			}
			showSelectScreen.value = false
		})
	}

	// The enter-always behaviour hides the top bar as the list scrolls down and shows it again on
	// any upward scroll; the nestedScroll modifier feeds the list's scroll events to it.
	val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
	Scaffold(
		modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
		topBar = {
			TopAppBar(
				title = { Text(stringResource(R.string.compare_returns)) },
				navigationIcon = {
					IconButton(onClick = onNavigateUp) {
						Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
					}
				},
				scrollBehavior = scrollBehavior,
			)
		},
		bottomBar = { BannerAd() },
		floatingActionButton = {
			// When the banner is shown it takes care of the bottom inset
			val fabModifier = if(enabledState.current) {
				Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
			} else {
				// Without the banner, the FAB pads for the whole navigation bar, bottom included.
				Modifier.windowInsetsPadding(WindowInsets.navigationBars)
			}
			FloatingActionButton(onClick = { showSelectScreen.value = true }, modifier = fabModifier) {
				Icon(Icons.Filled.Add, contentDescription = null)
			}
		},
	) {
		// Applies the Scaffold's inner padding so the first and last cards are not drawn under the
		// top bar or the banner.
		LazyColumn(
			modifier = Modifier.padding(it),
			contentPadding = PaddingValues(8.dp),
			verticalArrangement = Arrangement.spacedBy(8.dp),
		) {
			// Lazy list keys must be unique, so these fixed negative keys for the summary cards
			// must never equal a scheme.id used as a key below.
			item(key = -100L) {
				StocksReturnsCard(state.getStocks(), state.getStockSummary()) { stockId, selected ->
					scope.launch { state.setStockEnabled(context, stockId, selected) }
				}
			}
			// The combined fund summary appears only when at least one scheme has been added.
			if(state.getTargetSchemes().isNotEmpty()) {
				item(key = -200L) { MfReturnsCard(state.getSchemeSummary()) }
			}
			val list = state.getTargetSchemes()
			items(list, key = { scheme -> scheme.id }) { scheme ->
				MfReturnsCard(
					scheme,
					state.getStocks(),
					onClick = { onNavigate(Destination.MfPerformanceDetails(scheme.id)) },
					onRemove = { scope.launch { state.removeScheme(context, scheme.id) } },
					onLinkStock = { stockId -> scope.launch { state.assignScheme(context, stockId, scheme.id) } },
					// -1 unlinks the stock from any scheme
					onUnlinkStock = { stockId -> scope.launch { state.assignScheme(context, stockId, -1L) } },
				)
			}
			// This trailing divider has no key, so the list gives it a positional default key.
			item { HorizontalDivider(modifier = Modifier.padding(8.dp)) }
		}
	}
}

/**
 * Summary card with the same three-value layout as the stocks card, fed by the state's combined
 * scheme totals.
 */
@Composable
private fun MfReturnsCard(returns: ReturnsDetails) {
	MpCard(true, modifier = Modifier.padding(8.dp)) {
		Text(
			stringResource(R.string.mutual_funds),
			modifier = Modifier.padding(vertical = 8.dp),
			overflow = TextOverflow.Ellipsis,
			maxLines = 1,
			style = MaterialThemeExt.typography.titleMedium,
		)
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceEvenly
		) {
			LabelValuePair(label = R.string.sma_4, modifier = Modifier.weight(1f), value = returns.cost)
			LabelValuePair(label = R.string.sma_3, modifier = Modifier.weight(1f), value = returns.pl)
			LabelValuePair(label = R.string.sma_below, modifier = Modifier.weight(1f), value = returns.irr)
		}
	}
}

/**
 * Card for one added scheme. Its header and values open the scheme's details, the delete button
 * removes it, and the chips below link or unlink stocks. The chip row sits outside the clickable
 * Column, so tapping a chip never triggers navigation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MfReturnsCard(
	scheme: MfDetails,
	stocks: List<StockDetails>,
	onClick: () -> Unit,
	onRemove: () -> Unit,
	onLinkStock: (Long) -> Unit,
	onUnlinkStock: (Long) -> Unit,
) {
	MpCard(false, modifier = Modifier.padding(8.dp)) {
		Column(modifier = Modifier.clickable(onClick = onClick)) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Column(
					modifier = Modifier
						.weight(1f)
						.padding(vertical = 8.dp)
				) {
					Text(
						scheme.title,
						overflow = TextOverflow.Ellipsis,
						maxLines = 1,
						style = MaterialThemeExt.typography.titleMedium,
					)
					Text(
						scheme.subtitle,
						overflow = TextOverflow.Ellipsis,
						maxLines = 1,
						style = MaterialThemeExt.typography.bodySmall,
					)
				}
				IconButton(onClick = onRemove) {
					Icon(Icons.Filled.Delete, contentDescription = null)
				}
			}
			Row(
				modifier = Modifier
					.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly
			) {
				LabelValuePair(label = R.string.sma_4, modifier = Modifier.weight(1f), value = scheme.returns.cost)
				LabelValuePair(label = R.string.sma_3, modifier = Modifier.weight(1f), value = scheme.returns.pl)
				LabelValuePair(label = R.string.sma_below, modifier = Modifier.weight(1f), value = scheme.returns.irr)
			}
		}
		HorizontalDivider(Modifier.padding(vertical = 8.dp))
		// Example for scheme 5: an enabled stock with schemeId 5 shows as a selected chip, and
		// tapping it unlinks it. An enabled stock with schemeId -1 shows unselected, and tapping
		// it links it to 5. Stocks with schemeId 7, and disabled stocks, get no chip. An unlinked
		// stock therefore appears in every scheme card until one claims it.
		FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
			stocks.forEach { stock ->
				val linked = stock.schemeId == scheme.id
				// Only selected stocks that are linked here or not linked to any scheme
				if(stock.enabled && (linked || stock.schemeId == -1L)) {
					FilterChip(
						selected = linked,
						onClick = {
							if(linked) {
								onUnlinkStock(stock.id)
							} else {
								onLinkStock(stock.id)
							}
						},
						label = { Text(stock.name) },
					)
				}
			}
		}
	}
}

/**
 * Stocks summary card with a collapsible chip list that turns each stock on or off. expanded is
 * saved, so the open or closed state survives configuration changes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StocksReturnsCard(
	list: List<StockDetails>,
	returns: ReturnsDetails,
	onToggleStock: (Long, Boolean) -> Unit,
) {
	val expanded = rememberSaveable { mutableStateOf(false) }
	MpCard(true, modifier = Modifier.padding(8.dp)) {
		Text(
			stringResource(R.string.stocks),
			modifier = Modifier.padding(vertical = 8.dp),
			overflow = TextOverflow.Ellipsis,
			maxLines = 1,
			style = MaterialThemeExt.typography.titleMedium,
		)
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceEvenly
		) {
			LabelValuePair(label = R.string.sma_4, modifier = Modifier.weight(1f), value = returns.cost)
			LabelValuePair(label = R.string.sma_3, modifier = Modifier.weight(1f), value = returns.pl)
			LabelValuePair(label = R.string.sma_below, modifier = Modifier.weight(1f), value = returns.irr)
		}
		HorizontalDivider(Modifier.padding(vertical = 8.dp))
		AnimatedVisibility(visible = expanded.value) {
			Column {
				FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
					// Every stock gets a chip here whatever its schemeId. A tap requests the
					// opposite of the current enabled flag, and the chip shows the new value only
					// after the state's list is updated.
					list.forEach {
						FilterChip(
							selected = it.enabled,
							onClick = { onToggleStock(it.id, !it.enabled) },
							label = { Text(it.name) },
						)
					}
				}
				HorizontalDivider(Modifier.padding(vertical = 8.dp))
			}
		}
		// Toggles the chip list and swaps the label between the show-more and show-less strings.
		TextButton(onClick = { expanded.value = ! expanded.value }) {
			Text(stringResource(if(expanded.value) R.string.show_less else R.string.show_more))
		}
	}
}
