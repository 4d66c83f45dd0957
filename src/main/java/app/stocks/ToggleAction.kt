/*
 * Only ever turns includeOutdated on, so repeated calls change nothing further.
 */
package app.stocks

/**
 * 将 `stocks.includeOutdated` 设为 true
 */
internal class ToggleAction(
    private val stocks: StockInvestments,
) : () -> Unit {
    override fun invoke() {
        stocks.includeOutdated = true
    }
}
