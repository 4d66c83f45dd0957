/*
 * Forwards all four arguments unchanged to BackgroundTasks.updatePrices.
 */
package app.license

import android.content.Context

suspend fun updatePricesCoroutine(context: Context, assetType: AssetType, force: Boolean, fullSync: Boolean) {
    BackgroundTasks.updatePrices(context, assetType, force, fullSync)
}
