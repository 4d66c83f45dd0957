/*
 * Moshi-serialized root of a backup. The two-argument constructor stamps version 2, while JSON
 * that has no version reads as 0.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Backup(
    val portfolios: List<Portfolio>,
    val pinnedStockIndices: List<String> = emptyList(),
    val version: Int = 0
) {
    constructor(portfolios: List<Portfolio>, pinnedStockIndices: List<String>) :
        this(portfolios, pinnedStockIndices, 2)

    companion object
}
