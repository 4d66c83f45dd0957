package paging

/**
 * Limits a requested page relative to the current page.
 */
interface Paginator {
    /**
     * Calculates the coerced page.
     *
     * @param currentPage the page that is current
     * @param page the requested page
     * @return the coerced page
     */
    fun clampPage(
        currentPage: Int,
        page: Int,
        scrollOffset: Float,
        screenWidth: Int,
        itemWidth: Int,
    ): Int

    companion object {
        /**
         * Creates a [Paginator] that keeps the requested page within [pages] pages of the current page.
         *
         * @param pages the maximum distance from the current page; must not be negative
         */
        fun create(pages: Int): Paginator {
            // Zero keeps every request on the current page; a negative value throws
            // IllegalArgumentException.
            require(pages >= 0) { "pages should be greater than or equal to 0. You have used $pages." }
            // Instances compare by radius, so equal inputs give equal paginators.
            return PageWindow(pages)
        }
    }
}
