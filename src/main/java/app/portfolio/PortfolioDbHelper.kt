/*
 * Builds and maintains the app's SQLite portfolio database: it creates the schema, upgrades it,
 * imports reference data from CSV files and loads backup snapshots into it. Upgrades from versions
 * 320 and 321 alter the schema in place. Any other upgrade writes the old data to a backup file in
 * the cache directory, drops and recreates the tables, then replays that file through the same
 * restore routine used for user-supplied backups. A restore clears the user tables and rebuilds
 * portfolios, mutual fund, stock, SGB, PPF and deposit records, recalculating the derived sale and
 * gain tables after each batch of inserts. Each CSV import, restore and append runs inside one
 * database transaction, so an exception rolls back everything that call wrote.
 */
package app.portfolio

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import app.format.delete
import app.format.insert
import app.format.parseLocalDateStrict
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.roundHalfUp
import app.perf.PerfTraceFactory
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.loadBackup
import `in`.synoren.myportfolio.backup.v2.parseBackup
import `in`.synoren.myportfolio.backup.v2.writeBackup
import app.lists.ListSync
import okio.buffer
import okio.sink
import okio.source
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import org.joda.time.LocalDate
import app.license.BackgroundTasks
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * A true noBackingFile gives SQLiteOpenHelper a null name, which opens an in-memory database that
 * is discarded when closed; otherwise the data lives in DATABASE_NAME.
 */
class PortfolioDbHelper(context: Context, noBackingFile: Boolean) :
    SQLiteOpenHelper(context.applicationContext, if (noBackingFile) null else DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Application context used for the cache directory, ListSync and background scheduling, so the
     * helper does not keep whatever shorter-lived context was passed in alive.
     */
    private val appContext = context.applicationContext
    /**
     * Shared by writeBackupToCache and restoreFromCache; both must resolve the same file in the
     * cache directory for the upgrade round-trip to work.
     */
    private val backupFileName = "backup_db.mpbu2"
    private val logTag = "DbManager"

    init {
        // Set in init, before any database handle is requested, so the setting is applied when
        // SQLiteOpenHelper first opens the database.
        this.setWriteAheadLoggingEnabled(true)
    }

    /**
     * Runs only when no database exists yet; creates the full schema through createAllTables and
     * then seeds the default portfolios.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createAllTables(db)
        PortfolioTable.addDefaultPortfolios(db, true)
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the stored version is lower than
     * DATABASE_VERSION, so with the current constant 322 the in-place branch handles 320 and 321,
     * and older versions such as 319 fall to migrateDatabase.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versions 320 and 321 are upgraded in place; anything else is rebuilt from a backup
        if (newVersion == DATABASE_VERSION && oldVersion >= 320) {
            when (oldVersion) {
                320 -> {
                    // Version 320 gets a fresh performance_data table built from the current
                    // definition; any rows it held are discarded.
                    db.execSQL("DROP TABLE IF EXISTS performance_data")
                    PerformanceTable.createTable(db)
                    // Clone columns
                    db.execSQL("ALTER TABLE schemes ADD COLUMN sc_category_s TEXT")
                    db.execSQL("ALTER TABLE schemes ADD COLUMN sc_subcategory_s TEXT")
                    db.execSQL("UPDATE schemes SET sc_category_s = sc_category, sc_subcategory_s = sc_subcategory")
                }
                // Version 321 already has the current performance_data table, so only the scheme
                // column step is needed.
                321 -> {
                    // Clone columns
                    db.execSQL("ALTER TABLE schemes ADD COLUMN sc_category_s TEXT")
                    db.execSQL("ALTER TABLE schemes ADD COLUMN sc_subcategory_s TEXT")
                    db.execSQL("UPDATE schemes SET sc_category_s = sc_category, sc_subcategory_s = sc_subcategory")
                }
            }
            // Both in-place paths end with the same ListSync call that migrateDatabase makes after
            // a rebuild.
            ListSync(appContext).clearVersions(true)
        } else {
            migrateDatabase(db, oldVersion, newVersion)
        }
    }

    /**
     * Order matters: the backup is written while the old tables still exist, and only then are
     * they dropped. An IOException at either step becomes a SQLiteException, which aborts the
     * upgrade transaction SQLiteOpenHelper opened, so the drop and partial restore are rolled back
     * and the database fails to open instead of staying empty.
     */
    private fun migrateDatabase(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            // oldVersion is passed through so the backup is read according to the schema being
            // replaced, not the new one.
            writeBackupToCache(db, oldVersion)
        } catch (e: IOException) {
            throw SQLiteException("Couldn't create backup while upgrading database from version $oldVersion to $newVersion", e)
        }
        dropAllTables(db)
        createAllTables(db)
        try {
            restoreFromCache(db)
        } catch (e: IOException) {
            throw SQLiteException("Couldn't restore backup while upgrading database from version $oldVersion to $newVersion", e)
        }
        ListSync(appContext).clearVersions(true)
        // Unlike the in-place branch, a full rebuild also schedules a background sync with
        // forceResetStockVersion set.
        BackgroundTasks.scheduleSync(appContext, forceResetStockVersion = true)
    }

    /**
     * Shared by onCreate and migrateDatabase, so a fresh install and a rebuilt database get the
     * same schema; a new table must be added here, and to dropAllTables, for rebuilds to include
     * it.
     */
    private fun createAllTables(db: SQLiteDatabase) {
        TransactionDao.createTable(db)
        FundTable.createTable(db)
        SchemesTable.createTables(db)
        PortfolioTable.createTables(db)
        SalePerPurchaseTable.createTables(db)
        IrrTable.createTable(db)
        SipDao.createTable(db)
        NavCacheTable.createTable(db)
        DbInfoTable.createTable(db)
        StockDao.createTable(db)
        StockTransactionDao.createSchema(db)
        StockPriceCacheDao.createTable(db)
        SalePerPurchaseInStocksTable.createTables(db)
        SalePerPurchaseInSgbTable.createTables(db)
        SwapDao.createTable(db)
        StockIndexDao.createTable(db)
        StockIndexValueTable.createTable(db)
        PerformanceTable.createTable(db)
        PpfTable.createTable(db)
        PpfTransactionDao.createTable(db)
        DepositTable.createTable(db)
        SgbTable.createTables(db)
        SgbTransactionDao.createTable(db)
        IrrInStocksTable.createTable(db)
        IrrInSgbTable.createTable(db)
    }

    /**
     * Every statement uses IF EXISTS, so the list can name tables a given old schema never had
     * without the migration failing.
     */
    private fun dropAllTables(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS mutual_funds")
        db.execSQL("DROP TABLE IF EXISTS mutual_fund_schemes")
        db.execSQL("DROP TABLE IF EXISTS investments")
        db.execSQL("DROP TABLE IF EXISTS investment_irr")
        db.execSQL("DROP TABLE IF EXISTS mf_sips")
        db.execSQL("DROP TABLE IF EXISTS funds")
        db.execSQL("DROP TABLE IF EXISTS schemes")
        db.execSQL("DROP TABLE IF EXISTS investments")
        db.execSQL("DROP TABLE IF EXISTS irrs")
        db.execSQL("DROP TABLE IF EXISTS sips")
        db.execSQL("DROP TABLE IF EXISTS nav_cache")
        db.execSQL("DROP TABLE IF EXISTS portfolios")
        db.execSQL("DROP TABLE IF EXISTS transactions")
        db.execSQL("DROP TABLE IF EXISTS sale_per_purchase")
        db.execSQL("DROP TABLE IF EXISTS irr")
        db.execSQL("DROP TABLE IF EXISTS stocks")
        db.execSQL("DROP TABLE IF EXISTS transactions_in_stocks")
        db.execSQL("DROP TABLE IF EXISTS sale_per_purchase_in_stocks")
        db.execSQL("DROP TABLE IF EXISTS irr_in_stocks")
        db.execSQL("DROP TABLE IF EXISTS stock_price_cache")
        db.execSQL("DROP TABLE IF EXISTS swps")
        db.execSQL("DROP TABLE IF EXISTS stock_indices")
        db.execSQL("DROP TABLE IF EXISTS stock_indices_pinned")
        db.execSQL("DROP TABLE IF EXISTS stock_indices_values")
        db.execSQL("DROP TABLE IF EXISTS performance_data")
        db.execSQL("DROP TABLE IF EXISTS ppf")
        db.execSQL("DROP TABLE IF EXISTS transactions_in_ppf")
        db.execSQL("DROP TABLE IF EXISTS db_info")
        db.execSQL("DROP TABLE IF EXISTS deposits")
        db.execSQL("DROP TABLE IF EXISTS sgb")
        db.execSQL("DROP TABLE IF EXISTS transactions_in_sgb")
        db.execSQL("DROP TABLE IF EXISTS sale_per_purchase_in_sgb")
        db.execSQL("DROP TABLE IF EXISTS irr_in_sgb")
        db.execSQL("DROP TABLE IF EXISTS stock_indices_pinned")
    }

    /**
     * Each non-null file is imported and null ones are skipped. Schemes are loaded before
     * transactions because importRedemptions looks schemes up by code, and stocks before aliases
     * because alias merging looks stocks up by symbol. All six imports share one transaction, so a
     * malformed value in any file (for example a blank field passed to toInt) rolls back every
     * file.
     */
    fun importCsvFiles(
        investmentsCsv: File?,
        transactionsCsv: File?,
        stocksCsv: File?,
        stockAliasesCsv: File?,
        stockIndicesCsv: File?,
        sgbCsv: File?
    ) {
        // The trace is stopped in the finally block, so it ends even when an import throws.
        val trace = PerfTraceFactory.startTrace("DbManager.updateLists")
        val db = writableDatabase
        db.beginTransaction()
        try {
            investmentsCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importInvestments(db, it)
                }
            }
            transactionsCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importRedemptions(db, it)
                }
            }
            stocksCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importStocks(db, it)
                }
            }
            stockAliasesCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importStockAliases(db, it)
                }
            }
            stockIndicesCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importStockIndices(db, it)
                }
            }
            sgbCsv?.let { stream ->
                BufferedReader(InputStreamReader(FileInputStream(stream), Charsets.UTF_8), 8192).use {
                    importSgbs(db, it)
                }
            }
            // Reached only when every supplied file imported without throwing; otherwise
            // endTransaction discards all rows.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            trace.stop()
        }
    }

    /**
     * Upserts one scheme per CSV row, reading fields by column index because createCsvFormat skips
     * the header. Column 10 becomes the final Boolean: "1" gives true, "0" gives false, and a
     * non-numeric value throws and aborts the whole import.
     */
    private fun importInvestments(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val parser = csvFormat.parse(r)
        for (record: CSVRecord in parser) {
            // Looked up again for every row; the first row may create the default fund and later
            // rows find it.
            val fundId = getFundId(db)
            SchemesTable.upsert(
                db,
                fundId,
                record.get(3),
                record.get(4),
                record.get(0),
                record.get(1),
                record.get(2),
                record.get(5),
                record.get(6),
                record.get(11),
                record.get(7),
                record.get(12),
                record.get(8),
                record.get(9),
                record.get(10).toInt() != 0
            )
        }
    }

    /**
     * Columns 0 to 11 are passed through as strings in order, and column 12 must parse as an Int.
     */
    private fun importStocks(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val parser = csvFormat.parse(r)
        for (record: CSVRecord in parser) {
            StockDao.upsertStock(
                db,
                record.get(0),
                record.get(1),
                record.get(2),
                record.get(3),
                record.get(4),
                record.get(5),
                record.get(6),
                record.get(7),
                record.get(8),
                record.get(9),
                record.get(10),
                record.get(11),
                record.get(12).toInt()
            )
        }
    }

    /**
     * Arguments are taken in column order 0, 3, 1, 2 rather than file order, and column 2 must be
     * an integer.
     */
    private fun importStockIndices(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val parser = csvFormat.parse(r)
        for (record: CSVRecord in parser) {
            StockIndexDao.upsertIndex(db, record.get(0), record.get(3), record.get(1), record.get(2).toInt())
        }
    }

    /**
     * Runs two merge passes. First each (old, new) symbol pair from the file moves the old stock's
     * transactions to the new stock and deletes the old stock. Then every exchange-prefixed stock
     * is merged the same way into an unprefixed or aliased stock. A pair is skipped when either
     * stock is missing, which getIdBySymbol reports as -1.
     */
    private fun importStockAliases(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val csvParser = csvFormat.parse(r)
        // The records are read into a list so the pairs can be used again in the second pass after
        // the parser is exhausted.
        val stockAliasMap = csvParser.map {
            Pair(it.get(0), it.get(1))
        }
        stockAliasMap.forEach {
            val oldSymbolStockId = StockDao.getIdBySymbol(db, it.first)
            val newSymbolStockId = StockDao.getIdBySymbol(db, it.second)
            if (oldSymbolStockId != -1L && newSymbolStockId != -1L) {
                StockTransactionDao.updateStockId(db, oldSymbolStockId, newSymbolStockId)
                StockDao.deleteStock(db, oldSymbolStockId)
            }
        }
        // Merge each prefixed symbol into the stock listed under the symbol without its four-character prefix
        StockDao.getAllExchangeSymbols(db).forEach {
            val oldSymbolStockId = StockDao.getIdBySymbol(db, it)
            // substring(4) strips the four-character exchange prefix, so "NSE:ABC" is matched
            // against a stock stored as "ABC".
            var newSymbolStockId = StockDao.getIdBySymbol(db, it.substring(4))
            // When no unprefixed stock exists, the alias list supplies a target: with no "ABC"
            // stock but an alias row ABC to XYZ, "NSE:ABC" is merged into XYZ. Only the first
            // matching alias row is used.
            if (newSymbolStockId == -1L) newSymbolStockId = stockAliasMap.firstOrNull { s ->
                s.first == it.substring(
                    4
                )
            }?.second?.let { newStock -> StockDao.getIdBySymbol(db, newStock) } ?: -1L
            // Transactions are moved before the stock is deleted, so no transaction is left
            // pointing at a deleted stock id.
            if (oldSymbolStockId != -1L && newSymbolStockId != -1L) {
                StockTransactionDao.updateStockId(db, oldSymbolStockId, newSymbolStockId)
                StockDao.deleteStock(db, oldSymbolStockId)
            }
        }
    }

    private fun importSgbs(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val parser = csvFormat.parse(r)
        for (record: CSVRecord in parser) {
            SgbTable.upsert(
                db,
                record.get(0),
                record.get(1),
                record.get(2),
                record.get(3),
                record.get(4),
                record.get(5),
                record.get(6),
                record.get(7).toInt(),
                record.get(8).toInt(),
                record.get(9).toInt(),
                record.get(10).toDouble(),
                record.get(11).toInt(),
                record.get(12).toDoubleOrNull(),
                true
            )
        }
    }

    /**
     * Each row maps an old scheme code (column 0) to a new one (column 1). When the switch date,
     * switch NAV, buy date and buy NAV are all present and valid, every portfolio's holding is
     * converted with a redemption and an investment and both schemes are kept. Otherwise the old
     * scheme is merged into the new one and deleted. getSchemeId creates either scheme if its code
     * is unknown.
     */
    private fun importRedemptions(db: SQLiteDatabase, r: BufferedReader) {
        val csvFormat: CSVFormat = createCsvFormat()
        val parser = csvFormat.parse(r)
        for (record: CSVRecord in parser) {
            val fromSchemeId = getSchemeId(db, record.get(0))
            val toSchemeId = getSchemeId(db, record.get(1))
            // A blank date gives null, which sends the row down the merge path.
            val date: LocalDate? = record.get(2).let { if (!it.isNullOrEmpty()) record.get(2).parseLocalDateStrict() else null }
            val toNav: Double? = record.get(3).toDoubleOrNull()
            val buyDate =
                record.get(4).let { if (!it.isNullOrEmpty()) record.get(4).parseLocalDateStrict() else null }
            val buyNAV: Double? = record.get(5).toDoubleOrNull()
            if (fromSchemeId != -1L && toSchemeId != -1L) {
                if (date != null && toNav != null && buyDate != null && buyNAV != null) {
                    // Move the held units of every portfolio from the old scheme to the new one
                    db.queryDistinct("portfolios", arrayOf("po_id")).use { cursor ->
                        while (cursor.moveToNext()) {
                            val portfolioId = cursor.getLong(0)
                            // Units the portfolio held in the old scheme on the switch date.
                            val saleUnits: Double =
                                MutualFunds.unitsHeldOn(
                                    db,
                                    portfolioId,
                                    fromSchemeId,
                                    date
                                )
                            // Portfolios with no units get no new transactions, but their schemes
                            // are still recalculated below.
                            if (saleUnits > 0.0) {
                                // Sale value at the switch NAV, then the units bought with it at
                                // the buy NAV, both rounded half up to four decimals; for example
                                // 100 units at 25.5 give 2550.0, which at a buy NAV of 12.75 gives
                                // 200.0 units.
                                val amount = (toNav * saleUnits).roundHalfUp(4).toDouble()
                                val amount2 = (amount / buyNAV).roundHalfUp(4).toDouble()
                                // The redemption empties the old scheme on the switch date, and
                                // the investment of the same amount opens the position in the new
                                // scheme on the buy date.
                                TransactionDao.insertTransaction(
                                    db,
                                    type = TransactionDao.TransactionType.Redemption,
                                    date = date,
                                    schemeId = fromSchemeId,
                                    policyId = portfolioId,
                                    amount = amount,
                                    units = saleUnits,
                                    nav = toNav,
                                    status = 2
                                )
                                TransactionDao.insertTransaction(
                                    db,
                                    type = TransactionDao.TransactionType.Investment,
                                    date = buyDate,
                                    schemeId = toSchemeId,
                                    policyId = portfolioId,
                                    amount = amount,
                                    units = amount2,
                                    nav = buyNAV,
                                    status = 2
                                )
                            }

                            // Both schemes are recalculated in the same three-step order used
                            // after a restore, so their derived sale and dividend rows reflect the
                            // new transactions.
                            MutualFunds.apply {
                                recalcRedemptions(db, portfolioId, fromSchemeId)
                                updateDividendRatios(db, portfolioId, fromSchemeId)
                                recalcAllRedemptions(db, portfolioId, fromSchemeId)
                                recalcRedemptions(db, portfolioId, toSchemeId)
                                updateDividendRatios(db, portfolioId, toSchemeId)
                                recalcAllRedemptions(db, portfolioId, toSchemeId)
                            }
                        }
                    }
                    // Skips the merge block, so in the conversion case the old scheme stays with
                    // its history and its redeemed position.
                    continue
                }
                // Merge path: every transaction, SIP and SWP on the old scheme is pointed at the
                // new one before the old scheme row is removed.
                TransactionDao.reassignScheme(db, fromSchemeId, toSchemeId)
                SipDao.updateSchemeId(db, fromSchemeId, toSchemeId)
                SwapDao.updateSchemeId(db, fromSchemeId, toSchemeId)
                SchemesTable.deleteById(db, fromSchemeId)
            }
        }
    }

    /**
     * Getting writableDatabase may first run onCreate or onUpgrade; the database's user data is
     * then replaced by the backup.
     */
    fun replaceBackupPublic(backup: Backup) {
        val db = writableDatabase
        replaceWithBackup(backup, db)
    }

    /**
     * Clears only user tables, so reference rows such as funds, schemes, stocks, SGBs and stock
     * indices keep their ids and are found again by code or symbol, with missing ones created. Per
     * portfolio the order is: SIPs, SWPs and plain MF transactions, then MF recalculation; stock
     * transactions, then gains; SGB transactions, then gains; PPF; deposits. Pinned indices are
     * applied last. Any exception rolls back the clear as well.
     */
    private fun replaceWithBackup(backup: Backup, db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            clearTables(db)
            // Positions follow the order of backup.portfolios: 0, 1, 2 and so on, since the
            // post-increment stores the current value before advancing.
            var portfolioPosition = 0
            for (portfolio in backup.portfolios) {
                val values = ContentValues(3)
                values.put("po_uuid", portfolio.uuid)
                values.put("po_name", portfolio.name)
                values.put("po_position", portfolioPosition++)
                // The portfolio gets a new row id; the backup's uuid is kept in po_uuid and every
                // child row below uses the new id.
                val portfolioId = db.insert("portfolios", values)
                for (sip in portfolio.sips) {
                    // The scheme is found by code, or created under the "Others" fund with the
                    // backup's scheme name if the code is unknown.
                    val schemeId = getSchemeId(db, sip.schemeCode, sip.schemeName)
                    val sipId = SipDao.insertSip(
                        db,
                        sip.uuid,
                        portfolioId,
                        schemeId,
                        sip.startDate.parseLocalDateStrict(),
                        sip.amount,
                        sip.installments,
                        sip.frequency,
                        sip.customFrequency
                    )
                    for (sipTransaction in sip.transactions) {
                        // SIP transactions carry sipId so they stay linked to the SIP just
                        // inserted; units are rounded to four decimals here as in every restored
                        // transaction.
                        TransactionDao.insertTransaction(
                            db,
                            sipTransaction.uuid,
                            TransactionDao.TransactionType.fromCode(sipTransaction.transactionType),
                            sipTransaction.date.parseLocalDateStrict(),
                            schemeId,
                            portfolioId,
                            sipTransaction.amount,
                            sipTransaction.charges,
                            sipTransaction.units.roundHalfUp(4).toDouble(),
                            sipTransaction.nav,
                            sipId,
                            status = sipTransaction.status
                        )
                    }
                }
                for (swp in portfolio.swps) {
                    val schemeId = getSchemeId(db, swp.schemeCode, swp.schemeName)
                    val swpId = SwapDao.insertSwap(
                        db,
                        swp.uuid,
                        portfolioId,
                        schemeId,
                        swp.startDate.parseLocalDateStrict(),
                        swp.amount,
                        swp.installments,
                        swp.frequency,
                        swp.customFrequency
                    )
                    for (swpTransaction in swp.transactions) {
                        // SWP transactions pass swpId by name so they are linked to the SWP rather
                        // than to a SIP.
                        TransactionDao.insertTransaction(
                            db,
                            swpTransaction.uuid,
                            TransactionDao.TransactionType.fromCode(swpTransaction.transactionType),
                            swpTransaction.date.parseLocalDateStrict(),
                            schemeId,
                            portfolioId,
                            swpTransaction.amount,
                            swpTransaction.charges,
                            swpTransaction.units.roundHalfUp(4).toDouble(),
                            swpTransaction.nav,
                            swpId = swpId,
                            status = swpTransaction.status
                        )
                    }
                }
                for (transaction in portfolio.transactions) {
                    val schemeId = getSchemeId(db, transaction.schemeCode, transaction.schemeName)
                    // Plain transactions carry neither a SIP nor an SWP id.
                    TransactionDao.insertTransaction(
                        db,
                        transaction.uuid,
                        TransactionDao.TransactionType.fromCode(transaction.transactionType),
                        transaction.date.parseLocalDateStrict(),
                        schemeId,
                        portfolioId,
                        transaction.amount,
                        transaction.charges,
                        transaction.units.roundHalfUp(4).toDouble(),
                        transaction.nav,
                        status = transaction.status
                    )
                }
                // Regenerate SPTP for the MF transactions
                db.rawQuery2("SELECT DISTINCT tr_sc_id FROM transactions WHERE tr_po_id = $portfolioId")
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            // Runs after all of the portfolio's MF transactions, including SIP and
                            // SWP ones, are inserted, so each distinct scheme is recalculated once
                            // against its complete history.
                            val schemeId = cursor.getLong(0)
                            MutualFunds.recalcRedemptions(db, portfolioId, schemeId)
                            MutualFunds.updateDividendRatios(db, portfolioId, schemeId)
                            MutualFunds.recalcAllRedemptions(db, portfolioId, schemeId)
                        }
                    }
                for (stockTransactionInPortfolio in portfolio.transactionsInStocks) {
                    // A symbol is exchange-prefixed when it starts with "NSE:" or "BSE:"; both
                    // prefixes are four characters, which substring(4) relies on.
                    val stockId = if (stockTransactionInPortfolio.symbol.startsWith("NSE:") || stockTransactionInPortfolio.symbol.startsWith(
                            "BSE:"
                        )
                    ) {
                        // Exchange-prefixed symbols are looked up without the prefix first
                        var id =
                            StockDao.getIdBySymbol(
                                db, stockTransactionInPortfolio.symbol.substring(4)
                            )
                        // If the bare symbol is unknown, the full prefixed symbol is used, so
                        // "BSE:XYZ" tries "XYZ" first and then "BSE:XYZ".
                        if (id == -1L) id = StockDao.getIdBySymbol(
                            db, stockTransactionInPortfolio.symbol, true
                        )
                        id
                    } else StockDao.getIdBySymbol(
                        db, stockTransactionInPortfolio.symbol, true
                    )
                    val stockTransactionType =
                        StockTransactionDao.TransactionType.fromCode(stockTransactionInPortfolio.transactionType)
                    // Units are rounded to four decimals before insertion, as for MF transactions.
                    val units = (stockTransactionInPortfolio.units).roundHalfUp(4).toDouble()
                    // Only Bonus, Dividend, Purchase and Sale codes produce a row; bonus rows
                    // store units only and dividend rows the amount only.
                    when (stockTransactionType) {
                        StockTransactionDao.TransactionType.Bonus -> StockTransactionDao.insertBonus(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            units
                        )

                        StockTransactionDao.TransactionType.Dividend -> StockTransactionDao.insertDividend(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount
                        )

                        StockTransactionDao.TransactionType.Purchase -> StockTransactionDao.insertPurchase(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount,
                            stockTransactionInPortfolio.charges,
                            units,
                            stockTransactionInPortfolio.price
                        )

                        StockTransactionDao.TransactionType.Sale -> StockTransactionDao.insertSale(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount,
                            stockTransactionInPortfolio.charges,
                            units,
                            stockTransactionInPortfolio.price
                        )
                    }
                }
                // Regenerate STPC for the transactions in stock
                db.rawQuery2("SELECT DISTINCT ts_st_id FROM transactions_in_stocks WHERE ts_po_id = $portfolioId")
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            // Gains are recomputed once per distinct stock after all of the
                            // portfolio's stock transactions exist.
                            Stocks.recalculateGains(db, portfolioId, cursor.getLong(0))
                        }
                    }
                for (sgbTransaction in portfolio.transactionsInSgb) {
                    // The SGB is matched by code alone; the remaining fields are used only when a
                    // new SGB row has to be created.
                    val sgbId = getSgbId(
                        db,
                        sgbTransaction.code,
                        sgbTransaction.symbol,
                        sgbTransaction.name,
                        sgbTransaction.subscriptionStartDate,
                        sgbTransaction.subscriptionEndDate,
                        sgbTransaction.issueDate,
                        sgbTransaction.tenure,
                        sgbTransaction.issuePrice,
                        sgbTransaction.issuePriceOnline,
                        sgbTransaction.interestRate,
                        sgbTransaction.interestPayoutPeriod,
                        sgbTransaction.redemptionPrice
                    )
                    val transactionType = SgbTransactionDao.SgbTransactionType.fromCode(sgbTransaction.transactionType)
                    // Only purchases and sales are restored; SGB transactions of any other type in
                    // the backup are not inserted.
                    if (transactionType == SgbTransactionDao.SgbTransactionType.Purchase || transactionType == SgbTransactionDao.SgbTransactionType.Sale) {
                        SgbTransactionDao.insertSgbTransaction(
                            db,
                            sgbTransaction.uuid,
                            transactionType,
                            sgbTransaction.date.parseLocalDateStrict(),
                            sgbId,
                            portfolioId,
                            sgbTransaction.amount,
                            sgbTransaction.charges,
                            sgbTransaction.units,
                            sgbTransaction.price
                        )
                    }
                }
                // Regenerate STPC for the SGBs
                db.rawQuery2("SELECT DISTINCT tgb_sgb_id FROM transactions_in_sgb WHERE tgb_po_id = $portfolioId")
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            // As with stocks, gains are recalculated once per distinct SGB after
                            // all of its transactions are inserted.
                            TransactionRepository.recalculateGains(db, portfolioId, cursor.getLong(0))
                        }
                    }
                // Removes any PPF row already tied to the new portfolio id before the backup's PPF
                // record is inserted.
                PpfTable.deleteByPortfolioId(db, portfolioId)
                val ppf = portfolio.ppf
                PpfTable.insertPpf(
                    db,
                    portfolioId,
                    ppf.bank,
                    ppf.accountNumber,
                    ppf.accountHolderName,
                    ppf.accountOpenDate?.parseLocalDateStrict(),
                    ppf.nominee,
                    ppf.note,
                    ppf.target
                )
                for (ppfTransaction in ppf.transactions) {
                    PpfTransactionDao.insertPpfTransaction(
                        db,
                        portfolioId,
                        ppfTransaction.date.parseLocalDateStrict(),
                        PpfTransactionDao.PpfTransactionType.fromCode(ppfTransaction.type),
                        ppfTransaction.amount,
                        ppfTransaction.uuid
                    )
                }
                for (deposit in portfolio.deposits) {
                    // DepositType.valueOf and TenureUnit.valueOf throw on a name that is not an
                    // enum constant, which aborts and rolls back the entire restore.
                    DepositTable.insertDeposit(
                        db,
                        deposit.uuid,
                        portfolioId,
                        DepositTable.DepositType.valueOf(deposit.type),
                        deposit.tenure,
                        DepositTable.TenureUnit.valueOf(deposit.tenureType),
                        deposit.dateOpen,
                        deposit.dateClose,
                        deposit.taxTreatment,
                        deposit.roi,
                        deposit.compoundingDuration,
                        deposit.cumulative,
                        deposit.amount,
                        deposit.maturityAmount,
                        deposit.currentValue,
                        deposit.interest,
                        deposit.bank,
                        deposit.accountNumber,
                        deposit.accountHolder,
                        deposit.nominee,
                        deposit.note
                    )
                }
            }
            // Everything is unpinned first, so after the restore exactly the backup's pinned
            // indices are pinned; an unknown symbol is inserted with the symbol also used as its
            // name.
            StockIndexDao.unpinAll(db)
            for (pinnedStockIndex in backup.pinnedStockIndices) {
                val stockIndexId = getStockIndexId(db, pinnedStockIndex, pinnedStockIndex)
                StockIndexDao.setPinned(db, stockIndexId, true)
            }
            db.setTransactionSuccessful()
            // Reached only after every insert succeeded; the commit itself happens in
            // endTransaction.
            ListSync(appContext).clearVersions(false)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Serializes the old-schema data into the cache file through okio, replacing any previous
     * contents; the file stays in the cache directory after the upgrade.
     */
    private fun writeBackupToCache(db: SQLiteDatabase, oldVersion: Int) {
        val fileCache = File(appContext.cacheDir, backupFileName)
        fileCache.sink().buffer().use {
            readBackup(db, oldVersion).writeBackup(it, true)
        }
    }

    /**
     * Reads all user data from the database using the schema of oldVersion.
     */
    private fun readBackup(db: SQLiteDatabase, oldVersion: Int): Backup {
        return Backup.loadBackup(db, oldVersion)
    }

    /**
     * Parses the cached file and restores it into the same database handle the upgrade is using,
     * so replaceWithBackup's transaction is nested inside the upgrade's.
     */
    private fun restoreFromCache(db: SQLiteDatabase) {
        val fileCache = File(appContext.cacheDir, backupFileName)
        fileCache.source().buffer().use { source ->
            replaceWithBackup(Backup.parseBackup(source), db)
        }
    }

    /**
     * Find-or-create by sc_code: an existing scheme's id is returned unchanged, otherwise a scheme
     * is inserted under the "Others" fund. Backup callers pass the scheme name as the second
     * argument; importRedemptions leaves it as the empty default.
     */
    private fun getSchemeId(
        db: SQLiteDatabase, code: String, isin: String = ""
    ): Long {
        db.queryDistinct("schemes", arrayOf("sc_id"), "sc_code=?", arrayOf(code)).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getLong(0)
            } else {
                val fundId = getFundId(db)
                SchemesTable.insert(db, fundId, isin, code)
            }
        }
    }

    /**
     * Find-or-create by sgb_code only, so a second transaction on the same bond reuses the first
     * one's row even if its other fields differ.
     */
    private fun getSgbId(
        db: SQLiteDatabase,
        scCode: String,
        symbol: String,
        name: String,
        subsStart: String,
        subsEnd: String,
        maturityDate: String,
        maturityYears: Int,
        issuePrice: Int,
        issuePriceOnline: Int,
        interestRate: Double,
        interestFreq: Int,
        maturityPrice: Double?
    ): Long {
        db.queryDistinct("sgb", arrayOf("sgb_id"), "sgb_code=?", arrayOf(scCode)).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getLong(0)
            } else {
                SgbTable.insert(db, scCode, symbol, name, subsStart, subsEnd, maturityDate, maturityYears, issuePrice,
                    issuePriceOnline,interestRate, interestFreq, maturityPrice)
            }
        }
    }

    /**
     * Find-or-create by fund name, defaulting to "Others", so every scheme created during imports
     * and restores shares that single fund row.
     */
    private fun getFundId(db: SQLiteDatabase, name: String = "Others"): Long {
        db.queryDistinct("funds", arrayOf("fu_id"), "fu_name=?", arrayOf(name)).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getLong(0)
            } else FundTable.insertFund(db, name)
        }
    }

    /**
     * Matching on uuid means appending a backup whose portfolio already exists adds to that
     * portfolio; the name is used only when creating a new one.
     */
    private fun getPortfolioId(dbManager: SQLiteDatabase, uuid: String, name: String): Long {
        dbManager.queryDistinct("portfolios", arrayOf("po_id"), "po_uuid=?", arrayOf(uuid)).use { portfolioCursor ->
            return if (portfolioCursor.moveToFirst()) {
                portfolioCursor.getLong(0)
            } else {
                PortfolioTable.insertPortfolio(dbManager, name, uuid)
            }
        }
    }

    /**
     * Deletes user and derived data only; funds, schemes, stocks, SGBs, stock indices and their
     * values, the price and NAV caches and performance_data are kept, so their ids stay valid for
     * the lookups in replaceWithBackup.
     */
    private fun clearTables(db: SQLiteDatabase) {
        db.delete("db_info")
        db.delete("portfolios")
        db.delete("transactions")
        db.delete("sale_per_purchase")
        db.delete("sips")
        db.delete("irr")
        db.delete("transactions_in_stocks")
        db.delete("sale_per_purchase_in_stocks")
        db.delete("irr_in_stocks")
        db.delete("swps")
        db.delete("ppf")
        db.delete("transactions_in_ppf")
        db.delete("deposits")
        db.delete("transactions_in_sgb")
        db.delete("sale_per_purchase_in_sgb")
        db.delete("irr_in_sgb")
    }

    /**
     * Find-or-create by index symbol; the name is used only for a new row.
     */
    private fun getStockIndexId(db: SQLiteDatabase, symbol: String, name: String): Long {
        db.queryDistinct("stock_indices", arrayOf("sti_id"), "sti_symbol=?", arrayOf(symbol)).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getLong(0)
            } else {
                StockIndexDao.insertIndex(db, symbol, name = name)
            }
        }
    }

    /**
     * Adds a backup's data to the existing database without clearing anything first.
     */
    fun appendBackupPublic(backup: Backup) {
        val db = writableDatabase
        appendBackup(backup, db)
    }

    /**
     * Portfolios are matched by uuid, and only plain MF transactions, stock transactions and PPF
     * data are read from the backup. The backup's SIPs, SWPs, SGB transactions, deposits and
     * pinned indices are not imported by this method. Recalculation covers every scheme and stock
     * in the portfolio, including ones that already had transactions.
     */
    private fun appendBackup(backup: Backup, db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            for (portfolio in backup.portfolios) {
                val portfolioId = getPortfolioId(db, portfolio.uuid, portfolio.name)
                for (transaction in portfolio.transactions) {
                    val schemeId = getSchemeId(db, transaction.schemeCode, transaction.schemeName)
                    // No SIP, SWP or status argument is passed, so the DAO's defaults apply to
                    // appended transactions.
                    TransactionDao.insertTransaction(
                        db,
                        transaction.uuid,
                        TransactionDao.TransactionType.fromCode(transaction.transactionType),
                        transaction.date.parseLocalDateStrict(),
                        schemeId,
                        portfolioId,
                        transaction.amount,
                        transaction.charges,
                        transaction.units.roundHalfUp(4).toDouble(),
                        transaction.nav
                    )
                }
                // Regenerate SPTP for the MF transactions
                db.rawQuery2("SELECT DISTINCT tr_sc_id FROM transactions WHERE tr_po_id = $portfolioId")
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            // The distinct scheme list includes schemes the portfolio held before
                            // the append, so their derived rows are rebuilt as well.
                            val schemeId = cursor.getLong(0)
                            MutualFunds.apply {
                                recalcRedemptions(db, portfolioId, schemeId)
                                updateDividendRatios(db, portfolioId, schemeId)
                                recalcAllRedemptions(db, portfolioId, schemeId)
                            }
                        }
                    }
                for (stockTransactionInPortfolio in portfolio.transactionsInStocks) {
                    // Same symbol resolution as in replaceWithBackup: the bare symbol first, then
                    // the full prefixed symbol.
                    val stockId = if (stockTransactionInPortfolio.symbol.startsWith("NSE:") || stockTransactionInPortfolio.symbol.startsWith(
                            "BSE:"
                        )
                    ) {
                        // Exchange-prefixed symbols are looked up without the prefix first
                        var id =
                            StockDao.getIdBySymbol(
                                db, stockTransactionInPortfolio.symbol.substring(4)
                            )
                        if (id == -1L) id = StockDao.getIdBySymbol(
                            db, stockTransactionInPortfolio.symbol, true
                        )
                        id
                    } else StockDao.getIdBySymbol(
                        db, stockTransactionInPortfolio.symbol, true
                    )
                    val stockTransactionType =
                        StockTransactionDao.TransactionType.fromCode(stockTransactionInPortfolio.transactionType)
                    val units = (stockTransactionInPortfolio.units).roundHalfUp(4).toDouble()
                    when (stockTransactionType) {
                        StockTransactionDao.TransactionType.Bonus -> StockTransactionDao.insertBonus(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            units
                        )

                        StockTransactionDao.TransactionType.Dividend -> StockTransactionDao.insertDividend(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount
                        )

                        StockTransactionDao.TransactionType.Purchase -> StockTransactionDao.insertPurchase(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount,
                            stockTransactionInPortfolio.charges,
                            units,
                            stockTransactionInPortfolio.price
                        )

                        StockTransactionDao.TransactionType.Sale -> StockTransactionDao.insertSale(
                            db,
                            stockTransactionInPortfolio.uuid,
                            stockTransactionInPortfolio.date,
                            stockId,
                            portfolioId,
                            stockTransactionInPortfolio.amount,
                            stockTransactionInPortfolio.charges,
                            units,
                            stockTransactionInPortfolio.price
                        )
                    }
                }
                // Regenerate STPC for the transactions in stock
                db.rawQuery2("SELECT DISTINCT ts_st_id FROM transactions_in_stocks WHERE ts_po_id = $portfolioId")
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            // One gains recalculation per distinct stock in the portfolio, run
                            // after all appended stock transactions exist.
                            Stocks.recalculateGains(db, portfolioId, cursor.getLong(0))
                        }
                    }
                val ppf = portfolio.ppf
                // The backup's PPF record is inserted for the matched or newly created portfolio.
                PpfTable.insertPpf(
                    db,
                    portfolioId,
                    ppf.bank,
                    ppf.accountNumber,
                    ppf.accountHolderName,
                    ppf.accountOpenDate?.parseLocalDateStrict(),
                    ppf.nominee,
                    ppf.note,
                    ppf.target
                )
                for (ppfTransaction in ppf.transactions) {
                    PpfTransactionDao.insertPpfTransaction(
                        db,
                        portfolioId,
                        ppfTransaction.date.parseLocalDateStrict(),
                        PpfTransactionDao.PpfTransactionType.fromCode(ppfTransaction.type),
                        ppfTransaction.amount,
                        ppfTransaction.uuid
                    )
                }
            }
            // Marked successful only after every portfolio was processed; otherwise endTransaction
            // rolls all appended rows back.
            db.setTransactionSuccessful()
            ListSync(appContext).clearVersions(false)
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * SQLiteOpenHelper compares this with the stored version to choose onCreate or onUpgrade;
         * only 320 and 321 have in-place steps.
         */
        const val DATABASE_VERSION = 322 // If you change the database schema, you must increment the database version.
        const val DATABASE_NAME = "MyPortfolio.db"

        /**
         * Comma-delimited with double-quote quoting and blank lines ignored. setHeader() with no
         * names reads the first record as the header and setSkipHeaderRecord drops it, so the
         * import methods see only data rows and read fields by index.
         */
        fun createCsvFormat(): CSVFormat =
            CSVFormat.Builder.create(CSVFormat.newFormat(',')).setQuote('"').setIgnoreEmptyLines(true).setHeader()
                .setSkipHeaderRecord(true).build()
    }
}
