/*
 * Describes one database change as a numeric kind plus an optional stock or portfolio id, where -1
 * means no id. The companion factories fix the kind for each event, and only kind is readable from
 * outside.
 */
package app.portfolio

class DbChange(
    val kind: Int,
    private val stockId: Long = -1L,
    private val portfolioId: Long = -1L,
) {
    companion object {
        /**
         * Kind 0 with both ids at -1; ChangeObserver substitutes this when a notification carries
         * no DbChange.
         */
        fun empty(): DbChange = DbChange(0)

        fun stockEvent(stockId: Long = -1L): DbChange =
            DbChange(
                kind = 8,
                stockId = stockId,
            )

        fun portfolioEvent(portfolioId: Long): DbChange =
            DbChange(
                kind = 3,
                portfolioId = portfolioId,
            )

        fun transferEvent(stockId: Long): DbChange =
            DbChange(
                kind = 7,
                stockId = stockId,
            )

        fun splitEvent(stockId: Long = -1L): DbChange =
            DbChange(
                kind = 9,
                stockId = stockId,
            )
    }
}
