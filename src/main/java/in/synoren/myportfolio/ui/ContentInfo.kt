/*
 * Holds three independent flags for mutual funds, stocks and Sgb, each false by default.
 */
package `in`.synoren.myportfolio.ui

data class ContentInfo(
    val hasInvestmentInMutualFunds: Boolean = false,
    val hasInvestmentInStocks: Boolean = false,
    val hasInvestmentInSgb: Boolean = false
)
