/*
 * Pairs a symbol, private to the class, with a name, both empty by default.
 */
package app.stocks

data class StockInfo(
    private val symbol: String = "",
    val name: String = ""
)
