package app.stocks

/**
 * 标题项点击 lambda，捕获 onSelect 回调和 HeaderItem
 */
internal class HeaderClickAction(
    private val onSelect: (Long) -> Unit,
    private val item: StockInvestments.HeaderItem,
) : () -> Unit {
    /**
     * Header clicks report the header's id through the same onSelect.
     */
    override fun invoke() {
        onSelect(item.id)
    }
}
