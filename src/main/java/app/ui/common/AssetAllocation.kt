/*
 * Holds a titled amount plus nested allocations, forming a tree.
 */
package app.ui.common

import kotlin.collections.emptyList

data class AssetAllocation(
    val title: String = "",
    val amount: Int = 0,
    val list: List<AssetAllocation> = emptyList()
)
