/*
 * Asset categories; fromIndex throws when i is outside entries' range.
 */
package `in`.synoren.myportfolio.ui

enum class AssetType {
    MutualFunds,
    Stocks,
    SGB,
    PPF,
    Deposits,
    ;

    companion object {
        fun fromIndex(i: Int): AssetType = AssetType.entries[i]
    }
}
