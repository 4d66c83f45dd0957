/*
 * Defines the app's navigation destinations, each pairing a route template with placeholders, the
 * typed arguments those placeholders take, and a concrete path with the values filled in. Screens
 * without arguments reuse the route as their path. The navigation graph registers the route and
 * arguments while callers navigate with the path, so the placeholder names in each route must
 * match the names given to navArgument.
 */
package `in`.synoren.myportfolio.ui

import android.net.Uri
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument

/**
 * path defaults to route, so it only differs for subclasses that pass their own.
 */
sealed class Destination(
    val route: String,
    val arguments: List<NamedNavArgument> = emptyList(),
    val path: String = route,
) {
    data class Home(val investmentsPage: AssetType? = null) : Destination(
        route = "home?investments_page={investments_page}",
        arguments = listOf(navArgument("investments_page") {
            /**
             * Nullable because the query placeholder is optional; when investmentsPage is null the
             * path drops the query, so Home(null).path is just "home".
             */
            nullable = true
        }),
        path = investmentsPage?.let { "home?investments_page=$it" } ?: "home",
    ) {
        // Deep link to the concrete path of this screen
        fun toUri(): Uri = Uri.parse("https://app.portfolio.example/$path")

        // Deep link pattern using the route template
        fun toUrl(): String = "https://app.portfolio.example/$route"
    }

    data object Profiles : Destination(
        route = "profiles",
    )

    data object Reports : Destination(
        route = "reports",
    )

    data object Tools : Destination(
        route = "tools",
    )

    /**
     * No type is set for page, so it travels as a string holding the enum's name, for example
     * "investments/MutualFunds" by default.
     */
    data class Investments(val page: AssetType = AssetType.MutualFunds) : Destination(
        route = "investments/{page}",
        arguments = listOf(navArgument("page") {}),
        path = "investments/${page.name}",
    )

    data class InvestmentsOverview(val id: Long = -1L) : Destination(
        route = "investments_overview/{id}",
        arguments = listOf(navArgument("id") {
            type = NavType.LongType
        }),
        path = "investments_overview/${id}",
    )

    /**
     * page fills the path segment and id the query, so InvestmentDetails() builds
     * "investment_details/MutualFunds?id=-1".
     */
    data class InvestmentDetails(val page: AssetType = AssetType.MutualFunds, val id: Long = -1L) : Destination(
        route = "investment_details/{page}?id={id}",
        arguments = listOf(
            navArgument("page") {},
            navArgument("id") { type = NavType.LongType },
        ),
        path = "investment_details/${page.name}?id=${id}",
    )

    data object ExploreMutualFunds : Destination(
        route = "explore_mutual_funds",
    )

    data object StockIndices : Destination(
        route = "stock_indices",
    )

    data class MfPerformanceDetails(val id: Long = -1L) : Destination(
        route = "mf_performance_details/{id}",
        arguments = listOf(navArgument("id") {
            type = NavType.LongType
        }),
        path = "mf_performance_details/${id}",
    )

    data class MfCompareReturns(val id: Long = -1L) : Destination(
        route = "mf_compare_returns/{id}",
        arguments = listOf(navArgument("id") {
            type = NavType.LongType
        }),
        path = "mf_compare_returns/${id}",
    )

    data object SystematicPlans : Destination(
        route = "systematic_plans",
    )

    data object CompareStocksReturns : Destination(
        route = "compare_stocks_returns",
    )
}
