package app.license

import android.content.Context

/**
 * Suspend wrapper that passes all arguments unchanged to BackgroundTasks.updatePrices.
 */
suspend fun updatePricesCoroutine(context: Context, assetType: AssetType, onlyMostRecent: Boolean, quiet: Boolean) {
    BackgroundTasks.updatePrices(context, assetType, onlyMostRecent, quiet)
}
