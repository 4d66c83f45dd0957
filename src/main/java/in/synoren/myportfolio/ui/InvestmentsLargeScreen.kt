/*
 * Serves the investments area as two navigation routes that both render one adaptive screen for a
 * single asset type: a holdings list, and next to it or in its place a portfolio summary or the
 * details of one holding. Each route parses its arguments into an AssetType and an id (-1 when
 * nothing is selected) and hands them to InvestmentsLargeScreen. That screen loads per-type
 * holding flags with contentInfo on the IO dispatcher, reruns price updates on resume or on user
 * request through a saved refresh flag, and splits the row into ColumnOne and ColumnTwo.
 * ColumnOne's action button opens AddNewTransaction, whose dismiss callback clears the local
 * dialog flag.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import `in`.synoren.myportfolio.ui.deposits.DepositsActions
import `in`.synoren.myportfolio.ui.deposits.DepositsList
import `in`.synoren.myportfolio.ui.ppf.PpfList
import `in`.synoren.myportfolio.ui.sgb.SgbOverviewScreen as SgbSummary
import `in`.synoren.myportfolio.ui.stocks.StocksOverviewScreen as StocksSummary
import `in`.synoren.myportfolio.ui.deposits.ChooseDepositType
import `in`.synoren.myportfolio.ui.mutualfunds.ChooseMfTransactionType
import `in`.synoren.myportfolio.ui.sgb.ChooseSgbTransactionType
import `in`.synoren.myportfolio.ui.stocks.ShowTransactionTypeSheet
import app.ui.common.logScreenView as LogScreenView
import app.ui.common.ProfileIconButton as ProfileSelector
import app.format.getInt as getIntValue
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.stocks.StockDetails
import app.stocks.StocksActions
import app.stocks.StocksList
import app.sgb.SgbInvestmentsOverflowMenu as SgbActions
import app.sgb.SgbDetails
import app.sgb.SgbInvestments as SgbList
import `in`.synoren.myportfolio.ui.mutualfunds.SchemeDetails as MutualFundDetails
import ui.mutualfunds.MutualFundsActions
import ui.mutualfunds.MutualFundsList
import `in`.synoren.myportfolio.ui.mutualfunds.MfOverviewScreen as MutualFundsSummary
import app.theme.LocalWideScreen
import app.ui.composables.enabledState
import app.license.BackgroundTasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the plain list route: the "page" argument names an AssetType, and a missing argument or an
 * unknown name (AssetType.valueOf throws for it) fails with IllegalArgumentException. An id of -1
 * makes ColumnTwo show the summary rather than the details of a holding.
 */
fun NavGraphBuilder.investmentsLargeScreen(
    profile: Profile,
    onNavigationIconClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
    onEvent: (AppEvent) -> Unit,
) {
    composable(
        route = Destination.Investments().route,
        arguments = Destination.Investments().arguments,
    ) { backStackEntry ->
        val assetType = backStackEntry.arguments?.getString("page")?.let { AssetType.valueOf(it) }
            ?: throw IllegalArgumentException("No valid page supplied")
        // The two profile callbacks are turned into app events here, so the screen and the profile
        // selector never see AppEvent directly.
        InvestmentsLargeScreen(
            profile,
            assetType,
            -1L,
            onNavigationIconClick,
            { onEvent(AppEvent.OpenProfiles) },
            { onEvent(AppEvent.SelectProfile(it)) },
            onNavigate,
        )
    }
}

/**
 * Adds the details route, which differs from the list route only in also reading an "id" argument
 * for the selected holding.
 */
fun NavGraphBuilder.investmentDetailsLargeScreen(
    profile: Profile,
    onNavigationIconClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
    onEvent: (AppEvent) -> Unit,
) {
    composable(
        route = Destination.InvestmentDetails().route,
        arguments = Destination.InvestmentDetails().arguments,
    ) { backStackEntry ->
        val assetType = backStackEntry.arguments?.getString("page")?.let { AssetType.valueOf(it) }
            ?: throw IllegalArgumentException("No valid page supplied")
        // The -1 fallback applies only when the whole argument bundle is null; Bundle.getLong
        // itself returns 0 for a missing key.
        val id = backStackEntry.arguments?.getLong("id") ?: -1L
        InvestmentsLargeScreen(
            profile,
            assetType,
            id,
            onNavigationIconClick,
            { onEvent(AppEvent.OpenProfiles) },
            { onEvent(AppEvent.SelectProfile(it)) },
            onNavigate,
        )
    }
}

/**
 * Shared by both routes, this composable owns the holding flags and the refresh state, and chooses
 * which of the two columns to compose.
 */
@Composable
private fun InvestmentsLargeScreen(
    profile: Profile,
    assetType: AssetType,
    id: Long,
    onNavigationIconClick: () -> Unit,
    onEmptyClick: () -> Unit,
    onSelectSubItem: (Long) -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    val context = LocalContext.current
    // Held with remember, so it is lost when the screen leaves composition and is rebuilt by the
    // effect below.
    var contentInfo by remember { mutableStateOf(ContentInfo()) }
    // Read on every recomposition and used as an effect key, so any change of this value
    // relaunches the count query.
    val lastChange = RevisionCounter.getRevision()

    // A change of profile or revision cancels a query still in flight and starts a new one.
    LaunchedEffect(profile, lastChange) {
        contentInfo = contentInfo(context, profile.id)
    }

    // 1: refresh quietly on resume, 2: refresh requested by the user (with toasts)
    var refreshFlag by rememberSaveable { mutableIntStateOf(0) }
    // Sets the flag to 1 on each resume, so returning to the screen updates prices quietly; the
    // empty pause handler is required by the API.
    LifecycleResumeEffect(Unit){
        refreshFlag = 1
        onPauseOrDispose { }
    }
    // The effect is composed only while the flag is nonzero, and its Unit key means a switch from
    // 1 to 2 during an update does not restart it; the two checks read whatever value the flag
    // holds at that moment.
    if (refreshFlag > 0) {
        LaunchedEffect(Unit) {
            if (refreshFlag == 2)
                Toast.makeText(context, "Updating prices", Toast.LENGTH_SHORT).show()

            // Only a user request forces the update; a failure is reduced to its exception
            // message, so the second toast shows either the success text or that message.
            var res: Result<String> = BackgroundTasks.updatePrices(context, force = refreshFlag==2)
            val result: String? = res.getOrElse { it.message }
            if (refreshFlag == 2)
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
            // Setting 0 removes the effect from composition, so the next resume or refresh
            // composes a fresh one; because the flag is saveable, a recreation in mid-update with
            // a nonzero flag starts the update again.
            refreshFlag = 0
        }
    }

    // PPF and deposits log the same generic screen name, while the other three types log their own
    // details name.
    when (assetType) {
        AssetType.MutualFunds -> {
            LogScreenView("mf_investment_details")
        }
        AssetType.Stocks -> {
            LogScreenView("st_investment_details")
        }
        AssetType.SGB -> {
            LogScreenView("sgb_investment_details")
        }
        AssetType.PPF -> {
            LogScreenView("investments")
        }
        AssetType.Deposits -> {
            LogScreenView("investments")
        }
    }

    // A narrow window shows the list, or the details of the item picked from it; a wide one both.
    val isWide = LocalWideScreen.current
    Row {
        // PPF and deposits always keep the list, because ColumnTwo draws nothing for them. For
        // example, a narrow window with Stocks and id 5 shows only ColumnTwo, while PPF with id 5
        // shows both. When both columns are present they share the width 38 to 62; a column alone
        // fills the row.
        if (isWide || id < 0 || assetType == AssetType.PPF || assetType == AssetType.Deposits) ColumnOne(
            Modifier.weight(38f),
            profile,
            assetType,
            contentInfo,
            id,
            onRefresh = { refreshFlag = 2 },
            onNavigationIconClick = onNavigationIconClick,
            onEmptyClick = onEmptyClick,
            onSelectSubItem = onSelectSubItem,
            onNavigate = onNavigate,
        )
        if (isWide || id >= 0) ColumnTwo(
            Modifier.weight(62f),
            profile,
            assetType,
            contentInfo,
            id,
            onNavigate = onNavigate,
        )
    }
}

/**
 * Draws the list column: a top bar with the asset title, the menu icon, the profile selector and
 * type-specific actions, an add button, and a body chosen by asset type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnOne(
    modifier: Modifier,
    profile: Profile,
    assetType: AssetType,
    contentInfo: ContentInfo,
    id: Long,
    onRefresh: () -> Unit,
    onNavigationIconClick: () -> Unit,
    onEmptyClick: () -> Unit,
    onSelectSubItem: (Long) -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    // Kept local to this column, so leaving the column also drops an open add-transaction choice.
    var showTransactionDialog by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    val title = when (assetType) {
                        AssetType.MutualFunds -> "Mutual funds"
                        AssetType.Stocks -> "Stocks"
                        AssetType.SGB -> "SGB"
                        AssetType.PPF -> "PPF"
                        AssetType.Deposits -> "Deposits"
                    }
                    Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
                },
                navigationIcon = {
                    IconButton(onClick = onNavigationIconClick) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu")
                    }
                },
                actions = {
                    ProfileSelector(profile, onEmptyClick, onSelectSubItem)
                    when (assetType) {
                        AssetType.MutualFunds -> {
                            // onRefresh sets the parent's refresh flag to 2, which forces an
                            // update and shows both toasts.
                            MutualFundsActions({ onNavigate(Destination.ExploreMutualFunds) }, onRefresh)
                        }
                        AssetType.Stocks -> {
                            StocksActions({ onNavigate(Destination.CompareStocksReturns) }, onRefresh)
                        }
                        AssetType.SGB -> {
                            SgbActions(onRefresh)
                        }
                        AssetType.PPF -> {}
                        AssetType.Deposits -> {
                            DepositsActions()
                        }
                    }
                },
            )
        },
        bottomBar = { },
        floatingActionButton = {
            if ((assetType == AssetType.MutualFunds &&
                        !contentInfo.hasInvestmentInMutualFunds) ||
                (assetType == AssetType.Stocks &&
                        !contentInfo.hasInvestmentInStocks) ||
                (assetType == AssetType.SGB &&
                        !contentInfo.hasInvestmentInSgb) ||
                (assetType == AssetType.PPF) ||
                (assetType == AssetType.Deposits)
            ) {
                // Keep the button above the navigation bar when nothing else handles the insets
                val fabPadding = if (!enabledState.current) {
                    with(LocalDensity.current) { WindowInsets.navigationBars.asPaddingValues() }
                } else {
                    PaddingValues()
                }
                FloatingActionButton(
                    onClick = { showTransactionDialog = true },
                    modifier = Modifier.padding(fabPadding),
                ) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = "Edit transaction",
                    )
                }
            }
        }
    ) { paddingValues ->
        if (showTransactionDialog) {
            // Composed inside the content while the flag is set; the callback clears the flag,
            // which removes the choice from composition.
            AddNewTransaction(profile.id, assetType, { showTransactionDialog = false })
        }

        when (assetType) {
            AssetType.MutualFunds -> {
                // With no holdings of this type the body stays empty and the add button is the
                // only way forward.
                if (contentInfo.hasInvestmentInMutualFunds) {
                    MutualFundsList(
                        profile.id,
                        LocalWideScreen.current,
                        { onNavigate(Destination.InvestmentDetails(AssetType.MutualFunds, it)) },
                        Modifier.padding(paddingValues),
                        id,
                    )
                }
            }

            AssetType.Stocks -> {
                if (contentInfo.hasInvestmentInStocks) {
                    StocksList(
                        profile.id,
                        LocalWideScreen.current,
                        { onNavigate(Destination.InvestmentDetails(AssetType.Stocks, it)) },
                        Modifier.padding(paddingValues),
                        id,
                    )
                }
            }

            AssetType.SGB -> {
                if (contentInfo.hasInvestmentInSgb) {
                    SgbList(
                        profile.id,
                        LocalWideScreen.current,
                        { onNavigate(Destination.InvestmentDetails(AssetType.SGB, it)) },
                        Modifier.padding(paddingValues),
                        id,
                    )
                }
            }

            // PPF and deposit lists are drawn without any count check, because contentInfo holds
            // flags only for mutual funds, stocks and SGB.
            AssetType.PPF -> {
                PpfList(
                    profile.id,
                    onNavigate,
                    Modifier.padding(paddingValues),
                )
            }

            AssetType.Deposits -> {
                DepositsList(
                    Modifier.padding(paddingValues),
                    profile.id,
                )
            }
        }
    }
}

/**
 * Draws the second column: for the three market types, the portfolio summary when id is negative
 * or the selected holding's details otherwise, and only when holdings of that type exist.
 */
@Composable
private fun ColumnTwo(
    modifier: Modifier,
    profile: Profile,
    assetType: AssetType,
    contentInfo: ContentInfo,
    id: Long,
    onNavigate: (Destination) -> Unit,
) {
    when (assetType) {
        AssetType.MutualFunds -> {
            if (contentInfo.hasInvestmentInMutualFunds) {
                if (id < 0)
                    MutualFundsSummary(
                        profile.id,
                        false,
                        { },
                        modifier,
                    )
                else
                    MutualFundDetails(
                        profile.id,
                        id,
                        { onNavigate(Destination.Investments(AssetType.MutualFunds)) },
                        onCompareReturns = { onNavigate(Destination.MfCompareReturns(id)) },
                        modifier = modifier,
                    )
            }
        }

        AssetType.Stocks -> {
            if (contentInfo.hasInvestmentInStocks) {
                if (id < 0)
                    StocksSummary(
                        profile.id,
                        false,
                        { },
                        modifier,
                    )
                else
                    StockDetails(
                        profile.id,
                        id,
                        { onNavigate(Destination.Investments(AssetType.Stocks)) },
                        modifier,
                    )
            }
        }

        AssetType.SGB -> {
            if (contentInfo.hasInvestmentInSgb) {
                if (id < 0)
                    SgbSummary(
                        profile.id,
                        false,
                        { },
                        modifier,
                    )
                else
                    SgbDetails(
                        profile.id,
                        id,
                        { onNavigate(Destination.Investments(AssetType.SGB)) },
                        modifier,
                    )
            }
        }

        else -> {}
    }
}

/**
 * Reads the first row of the per-profile count query on the IO dispatcher, and use closes the
 * cursor even if a read throws. When there is no row, every count is zero and every flag false.
 * For example, counts 3, 0 and 0 give flags true, false and false, passed in the order mutual
 * funds, stocks, SGB.
 */
private suspend fun contentInfo(context: Context, profileId: Long): ContentInfo =
    withContext(Dispatchers.IO) {
        context.getDatabase().portfolios.queryPortfolioCounts(profileId).use { cursor ->
            val mfCount: Int
            val stCount: Int
            val sgbCount: Int
            if (cursor.moveToFirst()) {
                mfCount = cursor.getIntValue("po_sc_count")
                stCount = cursor.getIntValue("po_st_count")
                sgbCount = cursor.getIntValue("po_sgb_count")
            } else {
                mfCount = 0
                stCount = 0
                sgbCount = 0
            }
            ContentInfo(mfCount != 0, stCount != 0, sgbCount != 0)
        }
    }

/**
 * The add-transaction choice of each asset type: its choose-type sheet, or for PPF the add form.
 */
@Composable
private fun AddNewTransaction(profileId: Long, assetType: AssetType, onDismiss: () -> Unit) {
    // Needed only by the PPF branch, which starts an activity instead of showing a sheet.
    val context = LocalContext.current
    when (assetType) {
        AssetType.MutualFunds -> ChooseMfTransactionType(profileId, onDismissRequest = onDismiss)
        AssetType.Stocks -> ShowTransactionTypeSheet(-1L, profileId, onDismiss)
        AssetType.SGB -> ChooseSgbTransactionType(profileId, -1L, onDismiss)
        AssetType.Deposits -> ChooseDepositType(profileId, onDismiss)
        // The launch sits in a keyed effect so that recompositions do not start the activity
        // again. onDismiss runs right after the launch to clear the dialog flag, so a later press
        // of the button launches the form anew.
        AssetType.PPF -> LaunchedEffect(Unit) {
            context.startActivity(`in`.synoren.myportfolio.ui.ppf.AddTransactionActivity.newIntent(context, profileId))
            onDismiss()
        }
    }
}
