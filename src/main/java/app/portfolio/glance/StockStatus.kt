/*
 * Models the widget's display states: Initial before loading, Unsupported, Error, and Loaded with
 * preformatted text plus a -1/0/1 change direction.
 */
package app.portfolio.glance

interface StockStatus {
    data object Initial : StockStatus
    data object Unsupported : StockStatus
    data object Error : StockStatus
    data class Loaded(
        public val name: String,
        public val value: String,
        public val valueChange: String,
        public val valueChangeDirection: Int,
    ) : StockStatus
}
