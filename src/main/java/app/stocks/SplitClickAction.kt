package app.stocks

/**
 * 归档项点击 lambda，捕获 onSelect 回调和 ArchivedFundItem
 */
internal class SplitClickAction(
    private val onSelect: (Long) -> Unit,
    private val item: StockInvestments.ArchivedFundItem,
) : () -> Unit {
    /**
     * Archived items report their id through the shared onSelect callback.
     */
    override fun invoke() {
        onSelect(item.id)
    }
}
