/*
 * Turns one or more trade CSV files into a gzip backup in the cache directory and exposes the
 * outcome as Compose state. load runs the parsing on the IO dispatcher, then sets uiState and
 * parsedCsvInfo to Loaded with a summary, or to Error with an empty summary. Parsing keeps only EQ
 * buy and sell rows from every file and gathers them into one portfolio sorted by trade date. The
 * Saver lets both fields be saved and restored together.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.Portfolio
import `in`.synoren.myportfolio.backup.v2.TransactionInStocks
import `in`.synoren.myportfolio.backup.v2.writeBackup
import app.license.CrashLogger
import app.license.LoadState as UiState
import org.apache.commons.csv.CSVFormat
import ui.preferences.ParsedCsvInfo
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.GzipSink
import okio.buffer
import okio.sink
import app.portfolio.StockTransactionDao

internal class ZerodhaStocksTransactionsState(
    state: UiState = UiState.Loading,
    parsedCsvInfo: ParsedCsvInfo = ParsedCsvInfo()
) {
    /**
     * Both fields are Compose snapshot state, so composables that read them recompose when load
     * replaces them.
     */
    var uiState by mutableStateOf(state)
    var parsedCsvInfo by mutableStateOf(parsedCsvInfo)

    companion object {
        // Saves the two fields as a list in a fixed order, state then info; restoreState reads
        // them back by index, so the two orders must stay in step.
        val Saver = listSaver<ZerodhaStocksTransactionsState, Any>(
            save = { csvImporter -> listOf(csvImporter.uiState, csvImporter.parsedCsvInfo) },
            restore = { restoreState(it) },
        )

        private fun restoreState(it: List<Any>) : ZerodhaStocksTransactionsState {
            val state = it[0] as UiState
            val info = it[1] as ParsedCsvInfo
            return ZerodhaStocksTransactionsState(state, info)
        }
    }

    /**
     * setHeader() with no names takes column names from the first record, and setSkipHeaderRecord
     * keeps that line out of the data; header case is ignored, so Segment matches segment.
     */
    private fun buildCsvReader(): CSVFormat = CSVFormat.Builder
        .create(CSVFormat.newFormat(','))
        .setIgnoreEmptyLines(true)
        .setIgnoreHeaderCase(true)
        .setTrim(true)
        .setSkipHeaderRecord(true)
        .setHeader()
        .build()

    /**
     * Only IllegalArgumentException and IOException become a failed Result; any other exception
     * escapes to load's caller. A failure in any one file discards the rows of every file.
     */
    private fun parseZerodhaCsv(context: Context, uris: List<Uri>, ): Result<ParsedCsvInfo> {
        val importedTransactionsInStocks = ArrayList<TransactionInStocks>()
        return try {
            for (uri in uris) {
                val transactions = ArrayList<TransactionInStocks>()
                val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
                val reader = BufferedReader(InputStreamReader(inputStream))

                reader.use { bufferedReader ->
                    val csvReader = buildCsvReader()
                    val records = csvReader.parse(bufferedReader)
                    val zerodhaSymbolSuffixesRegex = Regex("(.*)(-BE|-BZ|-SM|-ST)$")
                    for (record in records) {
                        val segment = record.get("segment")
                        // Rows outside the EQ segment, and rows whose trade type is neither buy
                        // nor sell in any letter case, are skipped without error.
                        if (segment.equals("EQ", ignoreCase = true)) {
                            val tradeType = record.get("trade_type")
                            val isPurchase = tradeType.equals("buy", ignoreCase = true)
                            val isSale = tradeType.equals("sell", ignoreCase = true)
                            if (isPurchase || isSale) {
                                val rawStockSymbol = record.get("symbol")
                                // Strip the series suffix from the symbol, if any
                                val matchResult = zerodhaSymbolSuffixesRegex.find(rawStockSymbol)
                                // Group 1 is the text before the suffix, so INFY-BE gives INFY,
                                // while TCS has no match and stays TCS.
                                val stockSymbol =
                                    (matchResult?.groupValues?.get(1) ?: rawStockSymbol)
                                // Reading isin makes a file without an isin column throw
                                // IllegalArgumentException, which is reported as an invalid
                                // format.
                                record.get("isin")
                                val date = record.get("trade_date")
                                // A non-numeric quantity or price throws NumberFormatException, a
                                // subclass of IllegalArgumentException, so it is reported as an
                                // invalid CSV.
                                val quantity = record.get("quantity").toDouble()
                                val price = record.get("price").toDouble()
                                // Each row gets a fresh random id, so the same row appearing in
                                // two files becomes two separate transactions.
                                val uuid = UUID.randomUUID().toString()
                                // Buys and sells are both stored as positive, as the stock form
                                // stores them: 10 × 150.5 gives 1505.0 either way.
                                val amount = quantity.times(price)
                                val type = (if (isPurchase)
                                    StockTransactionDao.TransactionType.Purchase
                                else
                                    StockTransactionDao.TransactionType.Sale).code
                                transactions += TransactionInStocks(
                                    uuid = uuid, symbol = stockSymbol, date = date,
                                    amount = amount, units = quantity, price = price, charges = 0.0,
                                    transactionType = type
                                )
                            }
                        }
                    }
                }
                importedTransactionsInStocks.addAll(transactions)
            }
            val currentDate = Date()
            val portfolioUUID = UUID.randomUUID().toString()
            // The same Date feeds both the portfolio name and the backup file name, so the two
            // stamps always agree.
            val portfolioName = SimpleDateFormat("'Imported on 'dd-MM-yyyy", Locale.US)
                .format(currentDate)
            val portfolio = Portfolio(uuid = portfolioUUID, name = portfolioName,
                transactionsInStocks = importedTransactionsInStocks
                    .sortedWith(TransactionDateComparator())
            )
            val backup = Backup(portfolios = listOf(portfolio))

            val backupFileName = SimpleDateFormat("'Backup'-yyyyMMdd-HHmmss'.mpb2'", Locale.US)
                .format(currentDate)
            val backupFile = File(context.cacheDir, backupFileName)

            // use closes the buffered gzip sink, which flushes it and writes the gzip trailer;
            // without closing, the file would be left incomplete.
            GzipSink(backupFile.sink()).buffer().use {
                backup.writeBackup(
                    sink = it,
                    compact = true
                )
            }

            Result.success(
                ParsedCsvInfo(
                    transactions = importedTransactionsInStocks.size,
                    outputFile = backupFile
                )
            )
        } catch (e: IllegalArgumentException) {
            val exception = IllegalArgumentException("Invalid CSV file format. Please make sure that the CSV file is from Zerodha and, if the error persists, report the issue using 'Contact us' option in the settings. ", e)
            CrashLogger.logError("Csv.Zerodha", exception)
            return Result.failure(exception)
        } catch (e: IOException) {
            CrashLogger.logError("Csv.Zerodha", e)
            return Result.failure(e)
        }
    }

    suspend fun load(
        applicationContext: Context,
        uris: List<Uri>,
    ) {
        // Parsing and file writing run on the IO dispatcher; the state fields are assigned after
        // withContext returns, back on the caller's context.
        val result = withContext(Dispatchers.IO) {
            parseZerodhaCsv(context = applicationContext, uris = uris)
        }
        if (result.exceptionOrNull() == null) {
            parsedCsvInfo = result.getOrThrow()
            uiState = UiState.Loaded
        } else {
            parsedCsvInfo = ParsedCsvInfo()
            // On failure the summary is reset, so the count and file of an earlier successful
            // import are not kept.
            uiState = UiState.Error(result.exceptionOrNull()?.message ?: "An error occurred")
        }
    }

    /**
     * Compares trade_date as plain strings, so ordering follows the text lexicographically;
     * sortedWith keeps rows with equal dates in their input order.
     */
    private class TransactionDateComparator: Comparator<TransactionInStocks> {
        override fun compare(o1: TransactionInStocks, o2: TransactionInStocks): Int =
            o1.date.compareTo(o2.date)
    }
}
