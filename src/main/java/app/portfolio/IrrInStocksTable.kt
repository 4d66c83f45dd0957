package app.portfolio

import android.database.sqlite.SQLiteDatabase

/** IRR of each stock held in a portfolio (see IrrPerHoldingTable). */
object IrrInStocksTable : IrrPerHoldingTable("irr_in_stocks", "ir_st", "st_id") {
    fun saveStockIrr(db: SQLiteDatabase, portfolioId: Long, stockId: Long,
                     irrO: Double?, irrR: Double?, irrH: Double?) = save(db, portfolioId, stockId, irrO, irrR, irrH)
}
