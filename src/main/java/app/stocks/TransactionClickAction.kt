package app.stocks

/**
 * 列表项点击 lambda，捕获 onSelect 回调和 GeneralItem
 */
internal class TransactionClickAction(
    private val onSelect: (Long) -> Unit,
    private val item: StockInvestments.GeneralItem,
) : () -> Unit {
    /**
     * Reports the item's id, not its list position, to onSelect.
     */
    override fun invoke() {
        onSelect(item.id)
    }
}
