package paging

/**
 * [Paginator] that keeps the requested page within [radius] pages of the current page.
 *
 * @property radius the maximum distance from the current page
 */
internal class PageWindow(private val radius: Int) : Paginator {
    /**
     * scrollOffset, screenWidth and itemWidth are ignored; only distance in pages counts.
     */
    override fun clampPage(
        currentPage: Int,
        page: Int,
        scrollOffset: Float,
        screenWidth: Int,
        itemWidth: Int,
    ): Int {
        // Bounds are computed in Long so that currentPage ± radius cannot overflow.
        val min = (currentPage.toLong() - radius).coerceAtLeast(0L).toInt()
        // Capped at Int.MAX_VALUE so toInt() cannot wrap to a negative value.
        val max = (currentPage.toLong() + radius).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // For example, with currentPage 5 and radius 2, page 9 becomes 7 and page 1 becomes 3.
        return page.coerceIn(min, max)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is PageWindow) radius == other.radius else false
    }

    /**
     * Consistent with equals, because both depend only on radius.
     */
    override fun hashCode(): Int {
        return radius
    }
}
