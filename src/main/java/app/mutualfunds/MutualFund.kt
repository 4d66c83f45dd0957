/*
 * Settles pending mutual fund transactions and refreshes per-fund return data. For SIP purchases
 * and SWP redemptions, a database pass runs first. A cursor then walks the pending rows, looks up
 * the scheme's NAV for each row's date, and writes back the units computed in BigDecimal. A row
 * whose lookup returns null or a non-positive NAV is not updated. Dividend reinvestments reuse a
 * stored NAV when it is nonzero. The refresh path returns false as soon as the fetch or the
 * download fails.
 */
package app.mutualfunds

import android.content.Context
import app.format.downloadFile
import app.format.fetchString
import app.format.getBigDecimal
import app.format.getClient
import app.format.getDate
import app.format.parseLocalDateStrict
import app.portfolio.getDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import org.joda.time.LocalDate

object MutualFund {
    suspend fun processDueSip(context: Context) {
        // recalculateAll finishes before getPendingSips opens its cursor, so the pending rows are
        // read after that pass.
        context.getDatabase().mutualFunds.recalculateAll()
        context.getDatabase().mutualFunds.getPendingSips().use { cursor ->
            val scCodeIndex = cursor.getColumnIndexOrThrow("sc_code")
            val trDateIndex = cursor.getColumnIndexOrThrow("tr_date")

            while (cursor.moveToNext()) {
                // Fetch NAV for the historical date. Returns actualDate as first element.
                val navData = NavFetcher.fetchNav(
                    context    = context,
                    schemeCode = cursor.getString(scCodeIndex),
                    dateStr    = cursor.getString(trDateIndex),
                    backwards  = false,
                ) ?: continue

                // The id (column 0) and amount (column 2) are read by position, unlike sc_code and
                // tr_date, so the pending query must keep that column order.
                val id          = cursor.getLong(0)
                val grossAmount = cursor.getBigDecimal(2, scale = 2)
                // actualDate is a string, parse to compare
                val realTrDate  = navData.first.parseLocalDateStrict()
                // A 0.005% charge applies to purchases dated after 30 June 2020
                val charge      = if (realTrDate.isAfter(LocalDate(2020, 6, 30))) {
                    // Rounded half-up to two decimals. For example, 1000.00 gives 0.05, and 100.00
                    // gives 0.005, which rounds to 0.01.
                    grossAmount.multiply(BigDecimal("0.00005")).setScale(2, RoundingMode.HALF_UP)
                } else BigDecimal.ZERO
                // Worked example: 10000.00 dated after the cutoff has a 0.50 charge, and with a
                // NAV of 250 the units are 9999.50 / 250 = 39.998.
                val nav         = navData.second.toBigDecimal()
                // A zero or negative NAV would break the division below, so the row is skipped and
                // stays pending.
                if (nav <= BigDecimal.ZERO) continue

                // Units are the amount net of the charge, divided by the NAV
                val units       = grossAmount.subtract(charge).divide(nav, 3, RoundingMode.HALF_UP)

                // Update the SIP's ledger entry
                context.getDatabase().mutualFunds.updateInvestment(
                    id          = id,
                    actualDate  = realTrDate,
                    amount      = grossAmount.toDouble(),
                    charge      = charge.toDouble(),
                    units       = units.toDouble(),
                    nav         = nav.toDouble(),
                )
            }
        }
    }

    suspend fun processDueSwp(context: Context) {
        // This is the same flow as processDueSip, but rebuildAll runs first instead of
        // recalculateAll.
        context.getDatabase().mutualFunds.rebuildAll()
        context.getDatabase().mutualFunds.getPendingSwps().use { cursor ->
            val scCodeIndex = cursor.getColumnIndexOrThrow("sc_code")
            val trDateIndex = cursor.getColumnIndexOrThrow("tr_date")

            while (cursor.moveToNext()) {
                val navData = NavFetcher.fetchNav(
                    context    = context,
                    schemeCode = cursor.getString(scCodeIndex),
                    dateStr    = cursor.getString(trDateIndex),
                    backwards  = false,
                ) ?: continue

                // Columns 0 and 2 are again read by position, so getPendingSwps must return id
                // first and amount third.
                val id         = cursor.getLong(0)
                val grossAmount = cursor.getBigDecimal(2, scale = 2)
                val realTrDate = navData.first.parseLocalDateStrict()
                val nav        = navData.second.toBigDecimal()
                if (nav <= BigDecimal.ZERO) continue

                // Redemptions carry no charge, so the units are the whole amount divided by the NAV.
                // For example, 5000.00 / 123.456 = 40.500.
                val units = grossAmount.divide(nav, 3, RoundingMode.HALF_UP)
                // The values become Double only here, after all arithmetic has been done in
                // BigDecimal.
                context.getDatabase().mutualFunds.updateRedemption(
                    id         = id,
                    actualDate = realTrDate,
                    amount     = grossAmount.toDouble(),
                    charge     = 0.0,
                    units      = units.toDouble(),
                    nav        = nav.toDouble(),
                )
            }
        }
    }

    suspend fun processIncompleteDividendTransactions(context: Context) {
        val db = context.getDatabase()
        db.mutualFunds.getPendingDividendReinvestments().use { cursor ->
            val scCodeIndex = cursor.getColumnIndexOrThrow("sc_code")
            val trIdIndex   = cursor.getColumnIndexOrThrow("tr_id")
            val trDateIndex = cursor.getColumnIndexOrThrow("tr_date")
            val unitsIndex  = cursor.getColumnIndexOrThrow("tr_units")
            val navIndex    = cursor.getColumnIndexOrThrow("tr_nav")
            
            while (cursor.moveToNext()) {
                val scCode = cursor.getString(scCodeIndex)
                val trId   = cursor.getLong(trIdIndex)
                val date   = cursor.getDate(trDateIndex)
                val units  = cursor.getDouble(unitsIndex)
                // A stored NAV of exactly 0.0 is treated as missing and triggers a lookup.
                var nav    = cursor.getDouble(navIndex)

                if (nav == 0.0) {
                    // If the lookup returns null or a value that does not parse, nav falls back to
                    // 0.0, and the row is then skipped below. The !! throws if sc_code is null.
                    nav = NavFetcher.fetchNavForDate(context, scCode!!, date, false)?.second?.toDoubleOrNull() ?: 0.0
                }

                if (nav > 0) {
                    // SIP recalculation is turned off for each row here.
                    db.mutualFunds.updateDividendReinvestment(
                        transactionId  = trId,
                        date           = date,
                        nav            = nav,
                        units          = units,
                        recalculateSip = false,
                    )
                }
            }
            // IRR is updated once after the loop whenever the cursor had rows, even if every row
            // was skipped.
            if (cursor.count > 0) {
                db.portfolios.updateIrr()
            }
        }
    }

    fun refreshNavData(context: Context): Boolean {
        // Cache eviction makes sure the checksum is fetched fresh. It is then passed to
        // downloadFile along with the CSV.
        val md5Checksum = fetchString(getClient(context), "https://portfolio.example/api/mutual_funds/performance_data_v1.csv.md5", evictCache = true).getOrElse { return false }
        val lastCsvFile = downloadFile(getClient(context), "https://portfolio.example/api/mutual_funds/performance_data_v1.csv", md5Checksum = md5Checksum).getOrElse { return false }
        val imported = context.getDatabase().mutualFunds.importTrailingReturns(lastCsvFile)
        // The downloaded file is deleted after the import returns, whatever the import's result.
        lastCsvFile.delete()
        return imported
    }
}
