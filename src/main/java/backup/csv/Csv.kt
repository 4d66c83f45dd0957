/*
 * Exports portfolio data as CSV documents written to a caller-supplied Uri, with one suspend
 * function each for deposits, mutual fund transactions, PPF transactions and stock transactions.
 * Each function switches to the IO dispatcher, opens a report cursor from the database and writes
 * a fixed header row. It then resolves column indexes once and streams one line per cursor row
 * through an okio buffered sink. Free-text fields pass through escapeCsv, while numbers and dates
 * are written as the cursor returns them. Every failure is logged and returned as Result.failure,
 * and the document is deleted for any error other than FileNotFoundException.
 */
package backup.csv

import android.content.Context
import android.net.Uri
import app.format.deleteDocumentIfExists
import app.format.openForWriting
import app.format.yesNo
import app.license.CrashLogger
import app.portfolio.DepositTable
import app.portfolio.PpfTransactionDao
import app.portfolio.StockTransactionDao
import app.portfolio.TransactionDao
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import java.io.FileNotFoundException

/**
 * Holds no mutable state; each export opens and closes its own cursor and sink within the one
 * call.
 */
object Csv {

    /**
     * Two type strings, so a document labelled with either name counts as CSV.
     */
    private val CSV_MIME_TYPES = arrayOf("text/csv", "text/comma-separated-values")

    /**
     * Returns the same array instance held in CSV_MIME_TYPES on every call.
     */
    fun getMimeTypes() = CSV_MIME_TYPES

    /**
     * A field that contains a comma, double quote, CR or LF is wrapped in quotes, and each inner
     * quote is doubled; for example Smith, "Jr" becomes "Smith, ""Jr""". Any other value passes
     * through unchanged.
     */
    private fun escapeCsv(value: String?): String {
        // toString on a null String? yields the text null, so a NULL column sent through here is
        // written as that word rather than as an empty field.
        val text = value.toString()
        return if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + text.replace("\"", "\"\"") + "\"" else text
    }

    /**
     * Writes one row per deposit from queryAllDeposits; each row has 18 fields in the same order
     * as the header.
     */
    suspend fun createForDeposits(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val db = context.getDatabase()
            val cursor = db.deposits.queryAllDeposits()
            // The cursor is opened before the sink and closed after it, and both close even when
            // writing throws.
            cursor.use {
                // Closing the buffered sink flushes the remaining bytes, so a write error can
                // still surface at the end of this block and reach the catch clauses.
                uri.openForWriting(context).buffer().use {
                    it.writeUtf8(
                        "Portfolio Name,Deposit Type,Amount,Rate of Interest,Is Cumulative," +
                                "Compounding Duration/Interest Payout (Months),Tenure,Tenure Unit,Date - Open," +
                                "Date - Close,Tax Treatment,Maturity Amount,Premature Closure Charges,Bank," +
                                "Account Number,Account Holder,Nominee,Note"
                    )
                    // Rows end with a bare LF, not CRLF.
                    it.writeUtf8("\n")
                    // Indexes are looked up once, outside the loop. A missing column throws
                    // IllegalArgumentException, which reaches the generic catch after the header
                    // is already written, so that document is deleted.
                    val iPoName = cursor.getColumnIndexOrThrow("po_name")
                    // Despite the variable's name, this is the index of the deposit_type column,
                    // which supplies the Deposit Type field.
                    val iDepositAmount = cursor.getColumnIndexOrThrow("deposit_type")
                    val iAmount = cursor.getColumnIndexOrThrow("deposit_amount")
                    val iRoi = cursor.getColumnIndexOrThrow("deposit_rate_of_interest")
                    val iCompoundingDuration = cursor.getColumnIndexOrThrow("deposit_compounding_duration")
                    val iIsCumulative = cursor.getColumnIndexOrThrow("deposit_is_cumulative")
                    val iTenure = cursor.getColumnIndexOrThrow("deposit_tenure")
                    val iTenureType = cursor.getColumnIndexOrThrow("deposit_tenure_type")
                    val iDateOpen = cursor.getColumnIndexOrThrow("deposit_date_open")
                    val iDateClose = cursor.getColumnIndexOrThrow("deposit_date_close")
                    val iTaxTreatment = cursor.getColumnIndexOrThrow("deposit_tax_treatment")
                    val iMaturityAmount = cursor.getColumnIndexOrThrow("deposit_maturity_amount")
                    val iPrematureClosureCharges = cursor.getColumnIndexOrThrow("deposit_premature_closure_charges")
                    val iBank = cursor.getColumnIndexOrThrow("deposit_bank")
                    val iAccountNumber = cursor.getColumnIndexOrThrow("deposit_account_number")
                    val iAccountHolder = cursor.getColumnIndexOrThrow("deposit_account_holder")
                    val iNominee = cursor.getColumnIndexOrThrow("deposit_nominee")
                    val iNote = cursor.getColumnIndexOrThrow("deposit_note")
                    // The cursor starts before the first row, so an empty result still produces a
                    // file holding only the header line.
                    while (cursor.moveToNext()) {
                        // valueOf throws for a stored name that has no matching DepositType
                        // constant, which aborts the export and deletes the document.
                        val depositType = DepositTable.DepositType.valueOf(cursor.getString(iDepositAmount))
                        // For FRSB_2020_TAXABLE, the rate and compounding fields are left empty
                        // instead of being read from the cursor; every other type writes the
                        // stored values.
                        val roi = if (depositType != DepositTable.DepositType.FRSB_2020_TAXABLE) cursor.getString(iRoi) else ""
                        val compoundingDuration = if (depositType != DepositTable.DepositType.FRSB_2020_TAXABLE) cursor.getString(iCompoundingDuration) else ""
                        // Is Cumulative is stored as an integer and any non-zero value counts as
                        // true before yesNo renders it. A NULL premature-closure charge becomes an
                        // empty field because it is not passed through escapeCsv.
                        val record = StringBuilder()
                            .append(escapeCsv(cursor.getString(iPoName)))
                            .append(",").append(depositType)
                            .append(",").append(cursor.getString(iAmount))
                            .append(",").append(roi)
                            .append(",").append((cursor.getInt(iIsCumulative) != 0).yesNo())
                            .append(",").append(compoundingDuration)
                            .append(",").append(cursor.getString(iTenure))
                            .append(",").append(cursor.getString(iTenureType))
                            .append(",").append(cursor.getString(iDateOpen))
                            .append(",").append(cursor.getString(iDateClose))
                            .append(",").append(cursor.getString(iTaxTreatment))
                            .append(",").append(cursor.getString(iMaturityAmount))
                            .append(",").append((if (cursor.isNull(iPrematureClosureCharges)) null else cursor.getString(iPrematureClosureCharges)) ?: "")
                            .append(",").append(escapeCsv(cursor.getString(iBank)))
                            .append(",").append(escapeCsv(cursor.getString(iAccountNumber)))
                            .append(",").append(escapeCsv(cursor.getString(iAccountHolder)))
                            .append(",").append(escapeCsv(cursor.getString(iNominee)))
                            .append(",").append(escapeCsv(cursor.getString(iNote)))
                        it.writeUtf8(record.toString())
                        it.writeUtf8("\n")
                    }
                }
            }

            // Success is returned only after both use blocks have closed, so a failure to flush on
            // close is reported as a failure.
            Result.success(Unit)
        } catch (e: FileNotFoundException) {
            // Opening the Uri for writing can fail this way, and that error is returned without
            // deleting the document.
            CrashLogger.logError("Csv", e)

            Result.failure(e)
        } catch (e: Exception) {
            CrashLogger.logError("Csv", e)

            // Any other error can leave a partly written CSV, so the document is removed before
            // the failure is returned.
            uri.deleteDocumentIfExists(context)

            Result.failure(e)
        }
    }

    /**
     * Writes one row per mutual fund transaction from getAllTransactionsReport, with 10 fields per
     * row.
     */
    suspend fun createForMf(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val db = context.getDatabase()
            val cursor = db.mutualFunds.getAllTransactionsReport()
            cursor.use {
                uri.openForWriting(context).buffer().use {
                    it.writeUtf8(
                        "Portfolio Name,Scheme Name,Transaction Date,Transaction Type,Transaction Amount," +
                                "Transaction Charges,Transaction Units,Transaction NAV,NAV,Date"
                    )
                    it.writeUtf8("\n")
                    val iPoName = cursor.getColumnIndexOrThrow("po_name")
                    val iMsName = cursor.getColumnIndexOrThrow("sc_name")
                    val iTrType = cursor.getColumnIndexOrThrow("tr_type")
                    val iTrDate = cursor.getColumnIndexOrThrow("tr_date")
                    val iTrAmount = cursor.getColumnIndexOrThrow("tr_amount")
                    val iTrCharges = cursor.getColumnIndexOrThrow("tr_charges")
                    val iTrUnits = cursor.getColumnIndexOrThrow("tr_units")
                    val iTrNav = cursor.getColumnIndexOrThrow("tr_nav")
                    // The SIP and SWP id columns are not exported as fields; they only choose the
                    // suffix added to the transaction type.
                    val iTrSipId = cursor.getColumnIndexOrThrow("tr_sip_id")
                    val iTrSwpId = cursor.getColumnIndexOrThrow("tr_swp_id")
                    // The scheme's NAV and NAV date may be NULL, and in that case they are written
                    // as empty fields.
                    val iMsNav = cursor.getColumnIndexOrThrow("sc_nav")
                    val iMsNavDate = cursor.getColumnIndexOrThrow("sc_nav_date")
                    while (cursor.moveToNext()) {
                        val trType = TransactionDao.TransactionType.fromCode(cursor.getInt(iTrType))
                        // Redemptions get a leading minus on both amount and units; for example, a
                        // stored amount of 5000 is written as -5000. Every other type is written
                        // as stored.
                        val trAmountPrefix = if (trType == TransactionDao.TransactionType.Redemption) "-" else ""
                        val trUnitsPrefix = if (trType == TransactionDao.TransactionType.Redemption) "-" else ""
                        // A non-NULL SIP id wins over a SWP id, so a row that has both gets "
                        // (SIP)". A row with neither gets no suffix.
                        val trTypeSuffix = if (!cursor.isNull(iTrSipId)) " (SIP)" else if (!cursor.isNull(iTrSwpId)) " (SWP)" else ""
                        val record = StringBuilder()
                            .append(escapeCsv(cursor.getString(iPoName)))
                            .append(",").append(escapeCsv(cursor.getString(iMsName)))
                            .append(",").append(cursor.getString(iTrDate))
                            .append(",").append(trType).append(trTypeSuffix)
                            .append(",").append(trAmountPrefix).append(cursor.getString(iTrAmount))
                            .append(",").append(cursor.getString(iTrCharges))
                            .append(",").append(trUnitsPrefix).append(cursor.getString(iTrUnits))
                            .append(",").append(cursor.getString(iTrNav))
                            .append(",").append((if (cursor.isNull(iMsNav)) null else cursor.getString(iMsNav)) ?: "")
                            .append(",").append((if (cursor.isNull(iMsNavDate)) null else cursor.getString(iMsNavDate)) ?: "")
                        // Records are written one at a time, so memory use does not grow with the
                        // number of rows.
                        it.writeUtf8(record.toString())
                        it.writeUtf8("\n")
                    }
                }
            }

            Result.success(Unit)
        } catch (e: FileNotFoundException) {
            CrashLogger.logError("Csv", e)

            Result.failure(e)
        } catch (e: Exception) {
            CrashLogger.logError("Csv", e)

            // As in the deposit export, a failure after the document was opened removes the
            // partial output.
            uri.deleteDocumentIfExists(context)

            Result.failure(e)
        }
    }

    /**
     * Writes one row per PPF transaction with four fields: portfolio, date, type and amount.
     */
    suspend fun createForPpf(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val db = context.getDatabase()
            val cursor = db.ppf.getAllTransactionsReport()
            cursor.use {
                uri.openForWriting(context).buffer().use {
                    it.writeUtf8("Portfolio Name,Transaction Date,Transaction Type,Transaction Amount")
                    it.writeUtf8("\n")
                    val iPoName = cursor.getColumnIndexOrThrow("po_name")
                    // Type, date and amount are read from the tip_ columns of the PPF report
                    // cursor.
                    val iTrType = cursor.getColumnIndexOrThrow("tip_type")
                    val iTrDate = cursor.getColumnIndexOrThrow("tip_date")
                    val iTrAmount = cursor.getColumnIndexOrThrow("tip_amount")
                    while (cursor.moveToNext()) {
                        val trType = PpfTransactionDao.PpfTransactionType.fromCode(cursor.getInt(iTrType))
                        // Only Withdrawal gets a minus prefix on its amount; every other PPF type
                        // is written as stored.
                        val trAmountPrefix = if (trType == PpfTransactionDao.PpfTransactionType.Withdrawal) "-" else ""
                        val record = StringBuilder()
                            .append(escapeCsv(cursor.getString(iPoName)))
                            .append(",").append(cursor.getString(iTrDate))
                            .append(",").append(trType)
                            .append(",").append(trAmountPrefix).append(cursor.getString(iTrAmount))
                        it.writeUtf8(record.toString())
                        it.writeUtf8("\n")
                    }
                }
            }

            Result.success(Unit)
        } catch (e: FileNotFoundException) {
            CrashLogger.logError("Csv", e)

            Result.failure(e)
        } catch (e: Exception) {
            CrashLogger.logError("Csv", e)

            // Partial PPF output is deleted on any error except FileNotFoundException.
            uri.deleteDocumentIfExists(context)

            Result.failure(e)
        }
    }

    /**
     * Writes one row per stock transaction from getAllTransactionsReport, with 12 fields per row.
     */
    suspend fun createForStocks(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val db = context.getDatabase()
            val cursor = db.stocks.getAllTransactionsReport()
            cursor.use {
                uri.openForWriting(context).buffer().use {
                    it.writeUtf8(
                        "Portfolio Name,Symbol,ISIN,Name,Transaction Date,Transaction Type," +
                                "Transaction Amount,Transaction Charges,Transaction Units,Transaction Price," +
                                "Price,Date"
                    )
                    it.writeUtf8("\n")
                    val iPoName = cursor.getColumnIndexOrThrow("po_name")
                    val iSymbol = cursor.getColumnIndexOrThrow("st_symbol")
                    // Symbol, ISIN and name are escaped, because these free-text fields may
                    // contain commas or quotes.
                    val iIsin = cursor.getColumnIndexOrThrow("st_isin")
                    val iName = cursor.getColumnIndexOrThrow("st_name")
                    val iTrType = cursor.getColumnIndexOrThrow("ts_type")
                    val iTrDate = cursor.getColumnIndexOrThrow("ts_date")
                    val iTrAmount = cursor.getColumnIndexOrThrow("ts_amount")
                    val iTrCharges = cursor.getColumnIndexOrThrow("ts_charges")
                    val iTrUnits = cursor.getColumnIndexOrThrow("ts_units")
                    val iTrPrice = cursor.getColumnIndexOrThrow("ts_price")
                    // The stock's price and price date may be NULL and are then written as empty
                    // fields.
                    val iSPrice = cursor.getColumnIndexOrThrow("st_price")
                    val iSPriceDate = cursor.getColumnIndexOrThrow("st_price_date")
                    while (cursor.moveToNext()) {
                        val trType = StockTransactionDao.TransactionType.fromCode(cursor.getInt(iTrType))
                        // Sales get a minus on both amount and units, which mirrors how
                        // redemptions are handled in createForMf.
                        val trAmountPrefix = if (trType == StockTransactionDao.TransactionType.Sale) "-" else ""
                        val trUnitsPrefix = if (trType == StockTransactionDao.TransactionType.Sale) "-" else ""
                        val record = StringBuilder()
                            .append(escapeCsv(cursor.getString(iPoName)))
                            .append(",").append(escapeCsv(cursor.getString(iSymbol)))
                            .append(",").append(escapeCsv(cursor.getString(iIsin)))
                            .append(",").append(escapeCsv(cursor.getString(iName)))
                            .append(",").append(cursor.getString(iTrDate))
                            .append(",").append(trType)
                            .append(",").append(trAmountPrefix).append(cursor.getString(iTrAmount))
                            .append(",").append(cursor.getString(iTrCharges))
                            .append(",").append(trUnitsPrefix).append(cursor.getString(iTrUnits))
                            .append(",").append(cursor.getString(iTrPrice))
                            .append(",").append((if (cursor.isNull(iSPrice)) null else cursor.getString(iSPrice)) ?: "")
                            .append(",").append((if (cursor.isNull(iSPriceDate)) null else cursor.getString(iSPriceDate)) ?: "")
                        it.writeUtf8(record.toString())
                        it.writeUtf8("\n")
                    }
                }
            }

            // This is reached only after the cursor and the sink have both closed without error.
            Result.success(Unit)
        } catch (e: FileNotFoundException) {
            CrashLogger.logError("Csv", e)

            Result.failure(e)
        } catch (e: Exception) {
            CrashLogger.logError("Csv", e)

            // The partially written stock CSV is deleted before the failure is returned.
            uri.deleteDocumentIfExists(context)

            Result.failure(e)
        }
    }
}
