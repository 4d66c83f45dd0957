package app.license

/**
 * Which prices BackgroundTasks.updatePrices refreshes.
 */
enum class AssetType {
    All, MutualFunds, Stocks, SGBs
}
