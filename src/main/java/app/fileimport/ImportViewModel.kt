package app.fileimport

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.format.formatIsoDate
import app.format.getApplicationContext
import app.format.parseLocalDateOrNull
import app.license.CrashLogger
import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.StockTransactionDao
import app.portfolio.TransactionDao
import app.portfolio.getDatabase
import app.resources.KeyedLiveData
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.Portfolio
import `in`.synoren.myportfolio.backup.v2.Ppf
import `in`.synoren.myportfolio.backup.v2.Transaction
import `in`.synoren.myportfolio.backup.v2.TransactionInPpf
import `in`.synoren.myportfolio.backup.v2.TransactionInStocks
import `in`.synoren.myportfolio.backup.v2.writeBackup
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.GzipSink
import okio.buffer
import okio.sink
import org.apache.commons.csv.CSVFormat

/**
 * The CSV import wizard's state, shared by its screens through the activity: the file's rows, the
 * column picked for each field, the scheme code or stock symbol picked for each imported name, and
 * the summary with the backup file that Settings then adds to the chosen profile.
 */
class ImportViewModel(application: Application) : AndroidViewModel(application) {
    enum class ImportType { MutualFunds, Stocks, PPF }

    /** What the imported names are mapped to: scheme codes or stock symbols. */
    enum class Mode { MutualFunds, Stocks }

    enum class Column { Name, Date, Amount, Nav, Units }

    /** The file's columns, named by the cells of its first row, and the column picked for each field. */
    class ColumnMapping(private val headers: List<String>) {
        private val indices = HashMap<Column, Int>()

        fun headers(): List<String> = headers

        fun setColumnIndex(column: Column, index: Int) {
            indices[column] = index
        }

        /** -1 while no column is picked. */
        fun columnIndex(column: Column): Int = indices[column] ?: -1

        fun columnName(column: Column): String = headers.getOrNull(columnIndex(column)) ?: ""
    }

    class Summary(val entryCount: Int, val skippedCount: Int, val errorCount: Int, val file: File?)

    var importType: ImportType? = null
        private set
    var firstRowIsHeader = true
    val columnMapping = MutableLiveData<ColumnMapping>()
    /** Each choice of profile writes a file of its own, and only the last choice's summary shows. */
    val summary = KeyedLiveData<String, Summary>(viewModelScope, ::writeBackupFile)
    private val mappings = MutableLiveData<MutableMap<String, String>>()
    private var rows: List<List<String>> = emptyList()

    fun loadFile(uri: Uri, type: ImportType) {
        importType = type
        viewModelScope.launch {
            rows = withContext(Dispatchers.IO) { readRows(uri) }
            columnMapping.value = ColumnMapping(rows.firstOrNull() ?: emptyList())
        }
    }

    private fun readRows(uri: Uri): List<List<String>> = try {
        getApplicationContext().contentResolver.openInputStream(uri)!!.bufferedReader().use { reader ->
            CSVFormat.Builder.create(CSVFormat.DEFAULT).setIgnoreEmptyLines(true).setTrim(true).build()
                .parse(reader).map { it.toList() }
        }
    } catch (e: Exception) {
        // An unreadable file gives no columns to pick.
        CrashLogger.logError("ImportViewModel", e)
        emptyList()
    }

    fun getMode(): Mode = if (importType == ImportType.Stocks) Mode.Stocks else Mode.MutualFunds

    /**
     * Each name of the name column, in file order, with its code or symbol ("" while unmapped); a
     * name mapped before keeps its code when the screen is shown again.
     */
    fun getMappings(): LiveData<MutableMap<String, String>> {
        val mapping = columnMapping.value
        val old = mappings.value ?: emptyMap()
        val names = LinkedHashMap<String, String>()
        for (row in dataRows()) {
            val name = cell(row, mapping, Column.Name)
            if (name.isNotEmpty()) names[name] = old[name] ?: ""
        }
        mappings.value = names
        return mappings
    }

    private fun dataRows() = if (firstRowIsHeader) rows.drop(1) else rows

    private fun cell(row: List<String>, mapping: ColumnMapping?, column: Column): String =
        row.getOrNull(mapping?.columnIndex(column) ?: -1) ?: ""

    /** Writes the rows as a backup of the profile with this uuid and publishes the summary. */
    fun selectPortfolio(uuid: String) = summary.load(uuid)

    /**
     * A row without a date or an amount, or whose name is not mapped, is skipped; one whose date or
     * numbers do not parse is an error. A negative amount is a redemption, a sale or a withdrawal.
     */
    private fun writeBackupFile(uuid: String): Summary {
        val type = importType ?: return Summary(0, 0, 0, null)
        val mapping = columnMapping.value
        val names = HashMap(mappings.value ?: emptyMap())
        var skipped = 0
        var errors = 0
        val transactions = ArrayList<Transaction>()
        val stockTransactions = ArrayList<TransactionInStocks>()
        val ppfTransactions = ArrayList<TransactionInPpf>()
        for (row in dataRows()) {
            val name = cell(row, mapping, Column.Name)
            val code = names[name] ?: ""
            val dateText = cell(row, mapping, Column.Date)
            val amountText = cell(row, mapping, Column.Amount)
            if (dateText.isEmpty() || amountText.isEmpty() || (type != ImportType.PPF && code.isEmpty())) {
                skipped++
                continue
            }
            val date = dateText.parseLocalDateOrNull()?.formatIsoDate()
            val amount = amountText.replace(",", "").toDoubleOrNull()
            val nav = cell(row, mapping, Column.Nav).replace(",", "").toDoubleOrNull()
            val units = cell(row, mapping, Column.Units).replace(",", "").toDoubleOrNull()
            if (date == null || amount == null || (type != ImportType.PPF && (nav == null || units == null))) {
                errors++
                continue
            }
            when (type) {
                ImportType.MutualFunds -> transactions += Transaction(
                    schemeCode = code, schemeName = name, isinDivPayout = "", isinDivReinvestment = "",
                    date = date, amount = abs(amount), units = abs(units!!), nav = nav!!,
                    transactionType = (if (amount < 0) TransactionDao.TransactionType.Redemption
                        else TransactionDao.TransactionType.Investment).code
                )
                ImportType.Stocks -> stockTransactions += TransactionInStocks(
                    uuid = UUID.randomUUID().toString(), symbol = code, date = date, amount = abs(amount),
                    units = abs(units!!), price = nav!!, charges = 0.0,
                    transactionType = (if (amount < 0) StockTransactionDao.TransactionType.Sale
                        else StockTransactionDao.TransactionType.Purchase).code
                )
                ImportType.PPF -> ppfTransactions += TransactionInPpf(
                    uuid = UUID.randomUUID().toString(), date = date,
                    type = (if (amount < 0) PpfTransactionType.Withdrawal else PpfTransactionType.Deposit).code,
                    amount = abs(amount).roundToInt()
                )
            }
        }
        val context = getApplicationContext()
        val name = context.getDatabase().portfolios.getPortfolioName(uuid)
        val backup = Backup(listOf(Portfolio(uuid = uuid, name = name, transactions = transactions,
            transactionsInStocks = stockTransactions, ppf = Ppf(transactions = ppfTransactions))), emptyList())
        val file = File.createTempFile("import-csv", ".mpb2", context.cacheDir)
        GzipSink(file.sink()).buffer().use { backup.writeBackup(sink = it, compact = true) }
        return Summary(transactions.size + stockTransactions.size + ppfTransactions.size, skipped, errors, file)
    }
}
