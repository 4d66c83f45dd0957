/*
 * Builds an in-memory Backup from the portfolio SQLite database and moves it to and from
 * gzip-compressed JSON documents. loadBackup walks the portfolio rows and, for each one, calls
 * private loaders that read PortfolioQueries cursors by fixed column index and turn the rows into
 * model lists. The openHelperVersion value is passed unchanged to every query, so all queries are
 * built for the same schema version. readBackup and parseBackup decompress and decode with Moshi,
 * while saveBackup and writeBackup encode and compress on the IO dispatcher. Helper functions
 * place the .mpb2 files in a folder under the public Downloads directory and list them.
 */
package `in`.synoren.myportfolio.backup.v2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import app.format.deleteDocumentIfExists
import app.format.openForReading
import app.format.openForWriting
import app.license.CrashLogger
import app.portfolio.TransactionDao
import app.portfolio.db.PortfolioQueries
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSink
import okio.GzipSource
import okio.buffer
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Gathers every portfolio with all its holdings, plus the pinned index names, into one Backup.
 * There are two paths: the per-portfolio path when the portfolios query returns a cursor, and the
 * fallback below when it returns null.
 */
fun Backup.Companion.loadBackup(database: SQLiteDatabase, openHelperVersion: Int = 322) : Backup {
    val portfolios = mutableListOf<Portfolio>()
    var names = emptyList<String>()
    PortfolioQueries.queryPortfolios(database, openHelperVersion)?.use { portfoliosCursor ->
        names = loadNames(database, openHelperVersion)
        while (portfoliosCursor.moveToNext()) {
            val portfolioId = portfoliosCursor.getLong(0)
            val uuid = portfoliosCursor.getString(1)
            val name = portfoliosCursor.getString(2)
            val sips = loadSips(database, openHelperVersion, portfolioId)
            val swps = loadSwps(database, openHelperVersion, portfolioId)
            // Passing -1L for both the SIP id and the SWP id differs from loadSips and loadSwps,
            // which each put a real row id in one of these slots to scope the query.
            val transactions = loadTransactions(database, openHelperVersion, portfolioId, -1L, -1L)
            val transactionsInStocks = loadTransactionsInStocks(database, openHelperVersion, portfolioId)
            val transactionsInSgb = loadTransactionsInSgb(database, openHelperVersion, portfolioId)
            val ppf = loadPpf(database, openHelperVersion, portfolioId)
            val deposits = loadDeposits(database, openHelperVersion, portfolioId)
            portfolios.add(Portfolio(
                uuid,
                name,
                sips,
                swps,
                transactions,
                transactionsInStocks,
                transactionsInSgb,
                ppf,
                deposits,
            ))
        }
        // The use lambda is inline, so this return leaves loadBackup directly. The cursor is
        // closed first, and the fallback below is skipped.
        return Backup(portfolios, names)
    }
    // No portfolios cursor: fall back to a primary and a virtual portfolio
    val sipsOfPrimary = loadSips(database, openHelperVersion, -1L)
    val transactionsOfPrimary = loadTransactions(database, openHelperVersion, -1L, -1L, -1L)
    // Fresh random UUIDs are generated on every call, so two fallback backups of the same database
    // give these portfolios different ids. Only Primary receives SIPs and transactions, while
    // Virtual keeps the constructor defaults.
    portfolios.add(Portfolio(UUID.randomUUID().toString(), "Primary", sipsOfPrimary, transactions = transactionsOfPrimary))
    portfolios.add(Portfolio(UUID.randomUUID().toString(), "Virtual"))
    return Backup(portfolios, names)
}

/**
 * Reads PPF transactions first and then account details, so the transactions are attached
 * whichever return is taken.
 */
private fun loadPpf(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long): Ppf {
    val transactions = mutableListOf<TransactionInPpf>()
    PortfolioQueries.queryPpfTransactions(database, openHelperVersion, portfolioId)?.use { cursor ->
        while (cursor.moveToNext()) {
            val uuid = cursor.getString(0)
            val date = cursor.getString(1)
            val transactionType = cursor.getInt(2)
            // The amount is read as an Int, unlike the Double amounts in the other loaders.
            val amount = cursor.getInt(3)
            transactions.add(TransactionInPpf(uuid, date, transactionType, amount))
        }
    }
    PortfolioQueries.queryPpfAccounts(database, openHelperVersion, portfolioId)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val bank = cursor.getString(0)
            val accountNumber = cursor.getString(1)
            val accountHolderName = cursor.getString(2)
            val nominee = cursor.getString(3)
            val note = cursor.getString(4)
            val target = cursor.getInt(5)
            // Returning from inside use closes the accounts cursor before the Ppf is handed back.
            return Ppf(
                bank = bank,
                accountNumber = accountNumber,
                accountHolderName = accountHolderName,
                nominee = nominee,
                note = note,
                target = target,
                transactions = transactions
            )
        }
    }
    // This is reached when the accounts cursor is null or has no rows. The account fields then
    // take the Ppf defaults and only the transactions are filled.
    return Ppf(transactions = transactions)
}

/**
 * Returns the "My Portfolio" folder under public Downloads. The result of mkdirs is not checked,
 * so the File comes back even if the folder could not be created.
 */
fun Backup.Companion.getBackupDirectory(): File {
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val directory = File(downloads, "My Portfolio")
    directory.mkdirs()
    return directory
}

/**
 * Returns bare file names, not paths, of files ending in .mpb2 in any letter case. The result is
 * null when File.list fails, for example when the path is not a directory.
 */
fun Backup.Companion.listBackupFiles(): Array<String>? =
    getBackupDirectory().list { _, name -> name.endsWith(".mpb2", ignoreCase = true) }?.also {
        // The comparator is reversed, so the names sort in descending lexicographic order:
        // "b.mpb2" comes before "a.mpb2".
        it.sortWith { s1, s2 -> s2.compareTo(s1) }
    }


fun Backup.Companion.getMimeTypes(): Array<String> =
    arrayOf(
        "application/vnd.synoren.in-mpb2+gzip",
        "application/gzip",
        "application/octet-stream",
        "*/*"
    )

/**
 * Columns are read by index and not in column order: tax treatment is at 19 and closure charges at
 * 18, between indices 8 and 9.
 */
private fun loadDeposits(
    database: SQLiteDatabase,
    openHelperVersion: Int,
    portfolioId: Long
): List<Deposit> {
    val deposits = mutableListOf<Deposit>()
    PortfolioQueries.queryDeposits(database, openHelperVersion, portfolioId)
        ?.use { cursor ->
            while (cursor.moveToNext()) {
                val uuid = cursor.getString(0)
                val type = cursor.getString(1)
                val principal = cursor.getInt(2)
                val roi = cursor.getDouble(3)
                val compounding = cursor.getInt(4)
                // Only the stored value 1 means cumulative; 0, 2 or any other integer gives false.
                val cumulative = cursor.getInt(5) == 1
                val tenure = cursor.getInt(6)
                val tenureType = cursor.getString(7)
                val openingDate = cursor.getString(8)
                // A null tax treatment becomes an empty string, not null.
                val taxTreatment = if(cursor.isNull(19)) "" else cursor.getString(19)
                val maturityDate = cursor.getString(9)
                val currentValue = cursor.getDouble(10)
                val maturityValue = cursor.getDouble(11)
                val totalInterestEarned = cursor.getDouble(12)
                // A null closure charge stays null, unlike tax treatment, so the Deposit can tell
                // "no charge recorded" apart from 0.0.
                val prematureClosureCharges = if(cursor.isNull(18)) null else cursor.getDouble(18)
                val bank = cursor.getString(13)
                val accountNumber = cursor.getString(14)
                val accountHolderName = cursor.getString(15)
                val nominee = cursor.getString(16)
                val note = cursor.getString(17)
                deposits.add(Deposit(uuid, type, principal, roi, compounding, cumulative, tenure,
                    tenureType, openingDate, taxTreatment, maturityDate,
                    currentValue, maturityValue, totalInterestEarned, prematureClosureCharges,
                    bank, accountNumber, accountHolderName, nominee, note
                ))
            }
        }
    return deposits
}

/**
 * Collects column 0 of each pinned stock index row, in cursor order. The list is empty when the
 * cursor is null or has no rows.
 */
private fun loadNames(database: SQLiteDatabase, openHelperVersion: Int) : List<String> {
    val pinnedStockIndices = mutableListOf<String>()
    PortfolioQueries.queryPinnedStockIndices(database, openHelperVersion)?.use { cursor ->
        while (cursor.moveToNext()) {
            val name = cursor.getString(0)
            pinnedStockIndices.add(name)
        }
    }
    return pinnedStockIndices
}

/**
 * For each SIP row, runs a nested transaction query scoped to that SIP, so there is one extra
 * query per SIP.
 */
private fun loadSips(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long) : MutableList<Sip> {
    val sips : MutableList<Sip> = mutableListOf()
    PortfolioQueries.querySips(database, openHelperVersion, portfolioId)?.use { sipsCursor ->
        while (sipsCursor.moveToNext()) {
            // Column 4 is the SIP row id. It fills the sipId slot, and the swpId slot gets -1L.
            // Column 9 is never read.
            val transactions = loadTransactions(database, openHelperVersion, portfolioId, sipsCursor.getLong(4), -1L)
            val schemeName = sipsCursor.getString(0)
            val schemeCode = sipsCursor.getString(1)
            val isinDivPayout = sipsCursor.getString(2)
            val isinDivRinvestment = sipsCursor.getString(3)
            val firstInstallmentDate = sipsCursor.getString(5)
            val installmentAmount = sipsCursor.getDouble(6)
            val requiredInstallments = sipsCursor.getInt(7)
            val frequency = sipsCursor.getString(8)
            // SIPs with no stored UUID get a new random one on each backup, so their id is not
            // stable across backups.
            val uuid =
                if (sipsCursor.isNull(10)) UUID.randomUUID().toString() else sipsCursor.getString(
                    10
                )
            // A null custom frequency becomes an empty string.
            val customFrequency = if (sipsCursor.isNull(11)) "" else sipsCursor.getString(11)
            sips.add(
                Sip(
                    uuid,
                    schemeCode,
                    schemeName,
                    isinDivPayout,
                    isinDivRinvestment,
                    firstInstallmentDate,
                    installmentAmount,
                    frequency,
                    customFrequency,
                    requiredInstallments,
                    transactions
                )
            )
        }
    }
    return sips
}

/**
 * Mirrors loadSips, but column 4 goes into the swpId slot and sipId is -1L.
 */
private fun loadSwps(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long) : MutableList<Swp> {
    val swps = mutableListOf<Swp>()
    PortfolioQueries.querySwps(database, openHelperVersion, portfolioId)?.use { swpsCursor ->
        while (swpsCursor.moveToNext()) {
            val transactions = loadTransactions(database, openHelperVersion, portfolioId, -1L, swpsCursor.getLong(4))
            val schemeName = swpsCursor.getString(0)
            val schemeCode = swpsCursor.getString(1)
            val isinDivPayout = swpsCursor.getString(2)
            val isinDivRinvestment = swpsCursor.getString(3)
            val firstWithdrawalDate = swpsCursor.getString(5)
            val withdrawalAmount = swpsCursor.getDouble(6)
            val requiredWithdrawals = swpsCursor.getInt(7)
            val frequency = swpsCursor.getString(8)
            // Same fallbacks as SIPs: a missing UUID gets a fresh random one, and a missing custom
            // frequency becomes "".
            val uuid = if (swpsCursor.isNull(10)) UUID.randomUUID().toString() else swpsCursor.getString(10)
            val customFrequency = if (swpsCursor.isNull(11)) "" else swpsCursor.getString(11)
            swps.add(Swp(uuid, schemeCode, schemeName, isinDivPayout, isinDivRinvestment,
                firstWithdrawalDate, withdrawalAmount, frequency, customFrequency, requiredWithdrawals, transactions
            ))
        }
    }
    return swps
}

/**
 * Each row joins the bond's details to one transaction, so bond fields repeat in every
 * TransactionInSgb for the same bond.
 */
private fun loadTransactionsInSgb(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long) : MutableList<TransactionInSgb> {
    val transactions = mutableListOf<TransactionInSgb>()
    PortfolioQueries.querySgbTransactions(database, openHelperVersion, portfolioId)?.use { cursor ->
        while (cursor.moveToNext()) {
            val bondCode = cursor.getString(0)
            val bondSymbol = cursor.getString(1)
            val bondName = cursor.getString(2)
            val subscriptionStartDate = cursor.getString(3)
            val subscriptionEndDate = cursor.getString(4)
            val issueDate = cursor.getString(5)
            val tenure = cursor.getInt(6)
            val issuePrice = cursor.getInt(7)
            val issuePriceOnline = cursor.getInt(8)
            val interestRate = cursor.getDouble(9)
            val interestPayoutFrequency = cursor.getInt(10)
            // A null redemption price is kept as null and not turned into 0.0.
            val redemptionPrice = if(cursor.isNull(11)) null else cursor.getDouble(11)
            val uuid = cursor.getString(12)
            val date = cursor.getString(13)
            val amount = cursor.getDouble(14)
            val units = cursor.getInt(15)
            val price = cursor.getDouble(16)
            val charges = cursor.getDouble(17)
            val transactionType = cursor.getInt(18)
            transactions.add(TransactionInSgb(
                uuid=uuid,
                code=bondCode,
                symbol=bondSymbol,
                name=bondName,
                subscriptionStartDate=subscriptionStartDate,
                subscriptionEndDate=subscriptionEndDate,
                issueDate=issueDate,
                tenure=tenure,
                issuePrice=issuePrice,
                issuePriceOnline=issuePriceOnline,
                interestRate=interestRate,
                interestPayoutPeriod=interestPayoutFrequency,
                redemptionPrice=redemptionPrice,
                date=date, amount=amount, units=units, price=price, charges=charges,
                transactionType=transactionType
            ))
        }
    }
    return transactions
}

/**
 * The cursor has the symbol at column 0 and the UUID at column 1. The constructor takes them in
 * the opposite order.
 */
private fun loadTransactionsInStocks(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long) : MutableList<TransactionInStocks> {
    val transactions = mutableListOf<TransactionInStocks>()
    PortfolioQueries.queryStockTransactions(database, openHelperVersion, portfolioId)?.use { cursor ->
        while (cursor.moveToNext()) {
            val stockSymbol = cursor.getString(0)
            val uuid = cursor.getString(1)
            val date = cursor.getString(2)
            val amount = cursor.getDouble(3)
            val units = cursor.getDouble(4)
            val price = cursor.getDouble(5)
            val charges = cursor.getDouble(6)
            val type = cursor.getInt(7)
            transactions.add(TransactionInStocks(uuid, stockSymbol, date, amount, units, price, charges, type))
        }
    }
    return transactions
}

/**
 * Shared by loadBackup, loadSips and loadSwps. The sipId and swpId arguments choose which
 * transactions the query returns, and -1L is passed for an unused filter.
 */
private fun loadTransactions(database: SQLiteDatabase, openHelperVersion: Int, portfolioId: Long, sipId: Long, swpId: Long) : MutableList<Transaction> {
    val transactions = mutableListOf<Transaction>()
    PortfolioQueries.queryMutualFundTransactions(database, openHelperVersion, portfolioId, sipId, swpId)?.use { transactionsCursor ->
        while (transactionsCursor.moveToNext()) {
            val schemeName = transactionsCursor.getString(0)
            val schemeCode = transactionsCursor.getString(1)
            val isinDivPayout = transactionsCursor.getString(2)
            val isinDivReinvestment = transactionsCursor.getString(3)
            val date = transactionsCursor.getString(4)
            val amount = transactionsCursor.getDouble(5)
            val units = transactionsCursor.getDouble(6)
            val nav = transactionsCursor.getDouble(7)
            // Columns 8, 10 and 11 are skipped; status is read from column 9.
            val status = transactionsCursor.getInt(9)
            // A null type defaults to the Investment code from TransactionDao.
            val transactionType = if(transactionsCursor.isNull(12)) TransactionDao.TransactionType.Investment.code
                                else transactionsCursor.getInt(12)
            // Null charges become 0.0, and a null UUID gets a random one on each load.
            val charges = if(transactionsCursor.isNull(13)) 0.0 else transactionsCursor.getDouble(13)
            val uuid = if(transactionsCursor.isNull(14)) UUID.randomUUID().toString() else transactionsCursor.getString(14)
            transactions.add(Transaction(
                uuid, schemeCode, schemeName, isinDivPayout, isinDivReinvestment, date, amount,
                units, nav, charges, status, transactionType
            ))
        }
    }
    return transactions
}

/**
 * Wraps every handled failure in an IOException, so callers catch a single type.
 */
@Throws(IOException::class)
fun Backup.Companion.readBackup(context: Context, uri: Uri): Backup {
    return try {
        // use closes the gzip source and the underlying stream even when parsing throws. A file
        // without a gzip header fails here with an IOException.
        GzipSource(uri.openForReading(context)).buffer().use { source ->
            parseBackup(source)
        }
    } catch (jsonException: JsonDataException) {
        // JsonDataException is unchecked; it is raised when JSON is well formed but does not match
        // the Backup shape.
        throw IOException("Unsupported file.", jsonException)
    } catch (ise: IllegalStateException) {
        throw IOException("Unsupported file.", ise)
    } catch (ioe: IOException) {
        // JsonEncodingException and EOFException are IOException subclasses, so malformed or
        // truncated JSON ends up here and not at the "Unsupported file." branches.
        throw IOException("Error reading from file.", ioe)
    }
}

/**
 * Decodes one Backup from the source without closing it; the caller owns the source.
 */
@Throws(JsonEncodingException::class, EOFException::class)
fun Backup.Companion.parseBackup(source: BufferedSource): Backup {
    // A new Moshi instance and adapter are built on every call.
    val json = Moshi.Builder().build().adapter(Backup::class.java).fromJson(source)
    // fromJson returns null for a JSON null document; the assertion turns that case into a thrown
    // exception.
    return json!!
}

/**
 * Runs the blocking write on Dispatchers.IO and reports the outcome as a Result instead of
 * throwing.
 */
suspend fun Backup.saveBackup(context: Context, uri: Uri, compact: Boolean = false): Result<Unit> =
    withContext(Dispatchers.IO) {
        try {
            // GzipSink writes its trailer when closed, so success is returned only after use has
            // closed the sink.
            GzipSink(uri.openForWriting(context)).buffer().use { sink ->
                writeBackup(sink, compact)
            }
            Result.success(Unit)
        } catch (ioe: Exception) {
            CrashLogger.logError("Backup", ioe)
            // Deletes the partly written document so a truncated backup is not left at the target.
            uri.deleteDocumentIfExists(context)
            Result.failure(ioe)
        }
    }

/**
 * Writes JSON into the given sink without closing it; the caller owns the sink.
 */
fun Backup.writeBackup(sink: BufferedSink, compact: Boolean) {
    // An empty indent gives single-line JSON when compact is true; otherwise output is indented by
    // two spaces per level.
    val adapter = Moshi.Builder().build().adapter(Backup::class.java).indent(if (compact) "" else "  ")
    adapter.toJson(sink, this)
}
