/*
 * Shows a stock's details and lets the user swipe between the stocks of a profile. The outer
 * StockDetails loads the ordered list of stock ids through rememberStockDetailsState. It scrolls
 * its pager to the requested id and reports each newly visible stock through onNavigate. Each page
 * is the inner StockDetails, which loads the symbol and name with stockInfo, asks for a price
 * update and hosts three tabs. Its overflow menu opens copy, move, delete and split dialogs that
 * call StockDetailsModel. RevisionCounter.getRevision() is an effect key in several places, so a
 * changed revision seen on recomposition reruns the list and title loads.
 */
package app.stocks

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import android.content.res.Configuration
import androidx.compose.ui.platform.LocalConfiguration
import `in`.synoren.myportfolio.R
import app.ui.composables.SelectProfileDialog
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.license.BackgroundTasks
import app.format.stripLimited
import app.format.getDefaultPreferences
import app.format.getGroupStocksBy
import app.format.getStocksSortOrder
import app.format.isStocksSortAscending
import app.ui.common.ScrollingTabRow
import org.joda.time.LocalDate
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.stocks.ShowTransactionTypeSheet
import `in`.synoren.myportfolio.ui.stocks.TransactionsInStock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Outer pager over all stocks of the profile, one page per stock id, starting from the page of
 * stockId once the list is loaded.
 */
@Composable
fun StockDetails( profileId: Long,
                  stockId: Long,
                  onBack: () -> Unit,
                  onNavigate: (Destination) -> Unit,
                  modifier: Modifier = Modifier
)
{
    val stockDetailsState = rememberStockDetailsState( profileId )
    // The page count is read through a lambda, so the pager follows the list size each time the
    // stock list is replaced.
    val pagerState = rememberPagerState( pageCount = { stockDetailsState.stocks.size } )

    // Show the page of the requested stock once the stocks are loaded
    LaunchedEffect( stockDetailsState.stocks ) {
        // indexOfFirst gives -1 when stockId is not in the loaded list, for example before loading
        // ends, and then no scroll happens.
        val index = stockDetailsState.stocks.indexOfFirst { it == stockId }
        // Comparing with currentPage skips a scroll when a reload leaves the requested stock on
        // the page already shown.
        if( index != -1 && pagerState.currentPage != index )
        {
            pagerState.scrollToPage( index )
        }
    }

    // Keep the destination in sync with the visible page
    LaunchedEffect( pagerState.currentPage ) {
        // getOrNull yields null when the current page lies past the list, so nothing is reported
        // for it; swiping from page 0 to page 1 reports the id at index 1.
        stockDetailsState.stocks.getOrNull( pagerState.currentPage )?.let { id ->
            onNavigate( Destination.InvestmentDetails( AssetType.Stocks, id ) )
        }
    }

    // Keying pages by stock id keeps each page's state with its stock when a reload reorders the
    // list.
    HorizontalPager( state = pagerState,
                     modifier = modifier,
                     verticalAlignment = Alignment.Top,
                     key = { page -> stockDetailsState.stocks[ page ] } ) { page ->
        val stockId = stockDetailsState.stocks.getOrElse( page ) { -1L }
        // The lambda's stockId shadows the parameter, so each page shows its own stock; -1 is
        // passed when the page index lies past the list.
        StockDetails( profileId, stockId, onBack )
    }
}

/**
 * One stock's screen: a top bar with the name and overflow menu, a button to add a transaction,
 * and a tab row bound to an inner pager.
 */
@OptIn( ExperimentalMaterial3Api::class )
@Composable
fun StockDetails( profileId: Long,
                  stockId: Long,
                  onBack: () -> Unit,
                  modifier: Modifier = Modifier
)
{
    // viewModel() without a key returns the instance held by the nearest ViewModelStoreOwner, so
    // pages under the same owner share one model.
    val model: StockDetailsModel = viewModel()
    val context = LocalContext.current

    // Starts as a default StockInfo, so the title shows its default name until the query returns.
    var stockInfo by remember { mutableStateOf( StockInfo() ) }
    // Reruns when the page switches stock or a changed revision is seen, reloading symbol and
    // name.
    LaunchedEffect( stockId, RevisionCounter.getRevision() ) {
        stockInfo = stockInfo( context, stockId )
    }

    LaunchedEffect( stockId ) {
        // Runs once for each stockId this page shows while it stays composed.
        BackgroundTasks.updateStockPriceById( context, stockId )
    }

    // Tab order must match the page indices handled in the when block inside the inner pager.
    val tabTitles = listOf( "Summary", "Transactions", "Performance" )

    // This pager is separate from the outer stock pager; it only switches tabs inside one stock
    // page.
    val pagerState = rememberPagerState { tabTitles.size }
    val coroutineScope = rememberCoroutineScope()
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    var showAddTransactionDialog by remember { mutableStateOf( false ) }
    if( showAddTransactionDialog )
    {
        // The sheet calls the trailing lambda when it is done, which clears the flag and removes
        // it from composition.
        ShowTransactionTypeSheet( stockId, profileId ) { showAddTransactionDialog = false }
    }

    // -1 means no copy or move is pending; otherwise it holds the ordinal of Copy or Move. Being
    // saveable, it survives recreation, unlike the other flags here.
    var selectedMenuIndex by rememberSaveable { mutableIntStateOf( -1 ) }

    var showDeleteDialog by remember { mutableStateOf( false ) }
    var showAdjustForSplitSheet by remember { mutableStateOf( false ) }

    if( selectedMenuIndex != -1 )
    {
        // Only Copy and Move ever set this index, so the empty title is a fallback only.
        val title = when( selectedMenuIndex )
        {
            TransactionOperation.Copy.ordinal -> stringResource( R.string.td_menu_item_copy )
            TransactionOperation.Move.ordinal -> stringResource( R.string.td_menu_item_move )
            else -> ""
        }

        // The dialog returns -1 when no profile was chosen; in every case the index is reset to
        // -1, which closes the dialog.
        SelectProfileDialog( title, profileId ) { targetProfileId ->
            if( targetProfileId != -1L )
            {
                if( selectedMenuIndex == TransactionOperation.Copy.ordinal )
                {
                    model.copyAllTransactions( profileId, stockId, targetProfileId )
                }
                else if( selectedMenuIndex == TransactionOperation.Move.ordinal )
                {
                    model.moveAllTransactions( profileId, stockId, targetProfileId )
                }
            }
            selectedMenuIndex = -1
        }
    }

    if( showDeleteDialog )
    {
        // Tapping outside or pressing back only closes the dialog; deletion happens only on the
        // confirm button.
        AlertDialog( onDismissRequest = { showDeleteDialog = false },
                     confirmButton = {
                         TextButton( onClick = {
                             model.deleteAllTransactions( profileId, stockId )
                             showDeleteDialog = false
                         } ) {
                             Text( "Delete" )
                         }
                     },
                     dismissButton = {
                         TextButton( onClick = { showDeleteDialog = false } ) {
                             Text( "Cancel" )
                         }
                     },
                     title = { Text( "Delete all transactions?" ) }
        )
    }

    if( showAdjustForSplitSheet )
    {
        // skipPartiallyExpanded opens the sheet straight to full height.
        val sheetState = rememberModalBottomSheetState( skipPartiallyExpanded = true )
        // The sheet is animated out first and the flag is cleared only if it really ended hidden,
        // so it is not torn out mid-animation; if hiding stops early the flag stays true.
        val hideAdjustForSplitBottomSheet = {
            coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                if( !sheetState.isVisible )
                {
                    showAdjustForSplitSheet = false
                }
            }
        }

        // The first lambda is used to dismiss, and the trailing one receives the entered split
        // with profile, stock, date and old and new face values.
        AdjustStockForSplitBottomSheet( sheetState, profileId, stockId, stockInfo.name,
                                        hideAdjustForSplitBottomSheet::invoke ) {
            // The split is applied through the model before the sheet starts hiding.
            model.adjustForSplit( it.profileId, it.stockId, it.date, it.oldFaceValue, it.newFaceValue )
            hideAdjustForSplitBottomSheet()
        }
    }

    // The nested scroll connection lets scrolling in the tab content reach the top bar's pinned
    // scroll behavior.
    Scaffold( modifier = modifier.nestedScroll( scrollBehavior.nestedScrollConnection ),
              topBar = {
                  TopAppBar( title = { Title( stockInfo ) },
                             navigationIcon = {
                                IconButton(onClick = onBack ) {
                                    Icon( Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "KeyboardArrowLeft" )
                                }
                             },
                             actions = {
                                 OverflowMenu { operation ->
                                     when( operation )
                                     {
                                         // Copy and Move are stored as ordinals that drive the
                                         // profile dialog above; Delete and AdjustForSplit just
                                         // raise their own flags.
                                         TransactionOperation.Copy -> selectedMenuIndex = TransactionOperation.Copy.ordinal
                                         TransactionOperation.Move -> selectedMenuIndex = TransactionOperation.Move.ordinal
                                         TransactionOperation.Delete -> showDeleteDialog = true
                                         TransactionOperation.AdjustForSplit -> showAdjustForSplitSheet = true
                                     }
                                 }},
                             scrollBehavior = scrollBehavior
                  )
              },
              bottomBar = {},
              floatingActionButton = {
                  FloatingActionButton( onClick = { showAddTransactionDialog = true },
                                        modifier = if( LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE )
                                        {
                                            // In landscape only the end-side navigation bar inset
                                            // is applied; in portrait the full navigation bar
                                            // inset keeps the button above the bar.
                                            Modifier.windowInsetsPadding( WindowInsets.navigationBars.only( WindowInsetsSides.End ) )
                                        }
                                        else
                                        {
                                            Modifier.windowInsetsPadding( WindowInsets.navigationBars )
                                        }
                  )
                  {
                      Icon( Icons.Default.Add, contentDescription = "Add" )
                  }
              },
              content = { paddingValues ->
                  Column( modifier = Modifier.padding( paddingValues ) ) {
                      // The highlighted tab comes from the inner pager's current page, so swiping
                      // the content also moves the selection.
                      ScrollingTabRow( scrollBehavior, pagerState.currentPage,
                                        edgePadding = 0.dp,
                                        divider = {} ) {
                          tabTitles.forEachIndexed { index, title ->
                              val isSelected = index == pagerState.currentPage

                              // Clicking a tab jumps to its page with scrollToPage, which does not
                              // animate.
                              Tab( selected = isSelected,
                                   onClick = { coroutineScope.launch { pagerState.scrollToPage( index ) } },
                                   text = { Text( title, overflow = TextOverflow.Ellipsis, maxLines = 1 ) }
                              )
                          }
                      }

                      HorizontalPager( state = pagerState, verticalAlignment = Alignment.Top ) { page ->
                          // Leave room for the system bars at the bottom unless in landscape
                          val contentPadding = if( LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE )
                          {
                              // The bottom system bar inset is in pixels and is converted to dp
                              // here; for example 48 px at density 2 gives 24 dp, so the bottom
                              // padding is 32 dp.
                              val density = LocalDensity.current
                              PaddingValues( 8.dp, 8.dp, 8.dp,
                                             8.dp + with( density ) { WindowInsets.systemBars.getBottom( density ).toDp() } )
                          }
                          else
                          {
                              PaddingValues( 8.dp )
                          }

                          when( page )
                          {
                              // Page 0 is Summary, 1 Transactions and 2 Performance, matching
                              // tabTitles.
                              0 -> StockSummary( profileId, stockId, contentPadding )
                              1 -> TransactionsInStock( profileId, stockId, contentPadding )
                              // The revision is passed on so the performance page gets a new
                              // argument when a changed revision is read here.
                              2 -> StockPerformanceDetails( stockId, RevisionCounter.getRevision(), contentPadding )
                          }
                      }
                  }
              } )
}

/**
 * Two-level menu: the top level leads to a transactions submenu whose items report a
 * TransactionOperation to onClick.
 */
@Composable
private fun OverflowMenu( onClick: ( TransactionOperation ) -> Unit )
{
    // 0: closed, 1: main menu, 2: transactions menu
    var expanded by rememberSaveable { mutableIntStateOf( 0 ) }

    Box{
        // The icon always opens the top level.
        IconButton( onClick = { expanded = 1 } )
        {
            Icon( Icons.Default.MoreVert, contentDescription = "MoreVert" )
        }

        // Both menus share the Box as anchor, and the single int lets at most one of them show at
        // a time.
        DropdownMenu( expanded = expanded == 1, onDismissRequest = { expanded = 0 } )
        {
            // Choosing this item swaps the top level for the submenu at level 2.
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_transactions ) ) },
                              onClick = { expanded = 2 },
                              trailingIcon = { Icon( Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "KeyboardArrowRight" ) }
            )
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_close ) ) },
                              onClick = { expanded = 0 }
            )
        }

        DropdownMenu( expanded = expanded == 2, onDismissRequest = { expanded = 0 } )
        {
            // A disabled item that serves as the submenu's heading.
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_transactions ) ) },
                              onClick = {},
                              enabled = false
            )
            // Each action closes the menu first and then reports its operation, so the dialog it
            // opens has nothing above it.
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_copy ) ) },
                              onClick = {
                                  expanded = 0
                                  onClick( TransactionOperation.Copy )
                              }
            )
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_move ) ) },
                              onClick = {
                                  expanded = 0
                                  onClick( TransactionOperation.Move )
                              }
            )
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_delete_all ) ) },
                              onClick = {
                                  expanded = 0
                                  onClick( TransactionOperation.Delete )
                              }
            )
            HorizontalDivider()
            DropdownMenuItem( text = { Text( text = stringResource( R.string.sd_menu_item_adjust_for_split ) ) },
                              onClick = {
                                  expanded = 0
                                  onClick( TransactionOperation.AdjustForSplit )
                              }
            )
        }
    }
}

/**
 * Shows a shortened name in the bar and the full, unmodified name in a tooltip.
 */
@OptIn( ExperimentalMaterial3Api::class )
@Composable
private fun Title( stockInfo: StockInfo )
{
    TooltipBox( positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = {
                    PlainTooltip {
                        Text( text = stockInfo.name )
                    }
                },
                state = rememberTooltipState()
    )
    {
        Text( text = stockInfo.name.stripLimited(), overflow = TextOverflow.Ellipsis, maxLines = 1 )
    }
}

/**
 * Holds one StockDetailsState per profileId; a new profile gets a new state, and changing profile
 * or revision reruns the load.
 */
@Composable
private fun rememberStockDetailsState( profileId: Long ): StockDetailsState
{
    val context = LocalContext.current

    val stockDetailsState = remember( profileId ) { StockDetailsState() }
    LaunchedEffect( profileId, RevisionCounter.getRevision() ) {
        // Preferences are read again on each run, so changed sort or grouping settings take effect
        // on the next reload.
        stockDetailsState.loadStocks( context, profileId,
                                      transactionType = getDefaultPreferences( context ).getStocksSortOrder(),
                                      sortType = getDefaultPreferences( context ).getGroupStocksBy(),
                                      ascending = getDefaultPreferences( context ).isStocksSortAscending()
        )
    }

    return stockDetailsState
}

/**
 * Reads symbol and name on the IO dispatcher; use closes the cursor even if reading throws.
 */
private suspend fun stockInfo( context: Context, stockId: Long ): StockInfo
{
    return withContext( Dispatchers.IO ) {

        val query = context.getDatabase().stocks.getStockById( stockId )

        query.use {

            // Only the first row is read; with no row a default StockInfo is returned.
            if( it.moveToFirst() )
            {
                // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks the
                // column.
                val symbol = it.getString( it.getColumnIndexOrThrow( "st_symbol" ) )
                val name = it.getString( it.getColumnIndexOrThrow( "st_name" ) )

                StockInfo( symbol, name )
            }
            else
            {
                StockInfo()
            }
        }
    }
}

/**
 * These aliases are plain Long, so any Long fits and the compiler does not tell the three kinds of
 * id apart.
 */
typealias StockId = Long
typealias ProfileId = Long
typealias SchemeId = Long

/**
 * Value type named like the composables above; enabled has no default and must always be passed,
 * and schemeId defaults to -1. cashFlows pairs a date with an amount.
 */
data class StockDetails(
    val id: StockId,
    val name: String = "",
    val sector: String = "",
    val industry: String = "",
    val enabled: Boolean,
    val schemeId: SchemeId = -1L,
    val cashFlows: List<Pair<LocalDate, Double>> = emptyList(),
)
