package app.portfolio

import android.database.Cursor
import app.format.asIsoDate
import app.format.rawQuery2
import app.format.today
import app.portfolio.TransactionsTable.TransactionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

// Declared elsewhere in this class and used here:
// fun recalculateSalesStatic(funds: MutualFunds, database: SQLiteDatabase, portfolioId: Long, schemeId: Long)
// fun deleteSipStatic(funds: MutualFunds, database: SQLiteDatabase, sipId: Long): Boolean
// fun deleteSwpStatic(funds: MutualFunds, database: SQLiteDatabase, swpId: Long): Boolean
// fun isSwpValidStatic(funds: MutualFunds, database: SQLiteDatabase, transactionId: Long): Boolean
// fun isSipValidStatic(funds: MutualFunds, database: SQLiteDatabase, transactionId: Long): Boolean
// fun isSwpDeletableStatic(funds: MutualFunds, database: SQLiteDatabase, transactionId: Long): Boolean
// fun deleteSipStaticS(funds: MutualFunds, database: SQLiteDatabase, transactionId: Long): Boolean
class MutualFunds(private val dbHelper: PortfolioDatabase) {
    companion object

    /**
     * This returns 0 if the count query yields no row.
     */
    fun countSchemes(): Long =
            dbHelper.database.rawQuery2("SELECT COUNT(*) FROM schemes").use { if (it.moveToFirst()) it.getLong(0) else 0L }

    fun searchSchemes(filter: String): Cursor {
        // "!" is escaped first so that the "!" added by the later escapes is not doubled again.
        // Quotes are doubled because each token is pasted inside a SQL string literal.
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        // Splitting on single spaces yields empty tokens for repeated or empty input. An empty
        // token becomes LIKE '%%', which matches any row where one of the four columns is
        // non-null.
        val args = filterChars.split(" ".toRegex()).toTypedArray()
        // "WHERE 1" lets every token condition start with AND. All tokens must match, each in at
        // least one column.
        val sb = StringBuilder("SELECT sc_id AS _id, sc_name, sc_code, sc_base_name, sc_plan, sc_option, sc_active FROM schemes WHERE 1 ")
        args.forEach {
            sb.append("AND (")
                            .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_isin_div_payout").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_isin_div_reinvestment").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(")")
        }
        return dbHelper.database.rawQuery2(sb.toString())
    }

    suspend fun getSchemeName(id: Long) = withContext(Dispatchers.IO) {
        dbHelper.database.rawQuery2("SELECT sc_id, sc_fu_id, sc_code, sc_name, sc_base_name, sc_plan, sc_option FROM schemes WHERE sc_id = $id")
    }

    fun querySchemes(filter: String, type: String, plan: String, option: String, category: String, subcategory: String): Cursor {
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        val args = filterChars.split(" ".toRegex())
        // These filters use LIKE without ESCAPE, so % or _ in them act as wildcards. A blank value
        // drops its filter.
        var qs = "SELECT sc_id, sc_name, sc_code, sc_base_name, sc_plan, sc_option, sc_active FROM schemes WHERE 1 " +
                (if (type.isNotBlank()) "AND sc_type LIKE '${type.replace("'", "''")}' " else "") +
                (if (plan.isNotBlank()) "AND sc_plan LIKE '${plan.replace("'", "''")}' " else "") +
                (if (option.isNotBlank()) "AND sc_option LIKE '${option.replace("'", "''")}' " else "") +
                (if (category.isNotBlank()) "AND sc_category LIKE '${category.replace("'", "''")}' " else "") +
                (if (subcategory.isNotBlank()) "AND sc_subcategory LIKE '${subcategory.replace("'", "''")}' " else "")

        val sb = StringBuilder(qs)
        args.forEach {
            sb.append("AND (")
                    .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_isin_div_payout").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_isin_div_reinvestment").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(")")
        }
        return dbHelper.database.rawQuery2(sb.toString())
    }

    /**
     * schemeId must exist: the first cursor's moveToFirst result is not checked before getString.
     * Each sibling id is -1 when no scheme matches. Both ids are returned as constant columns 9
     * and 10.
     */
    fun querySchemeDetails(schemeId: Long): Cursor {
        val database = dbHelper.database
        val (baseName, option) = database.rawQuery2("SELECT sc_base_name, sc_option FROM schemes WHERE sc_id = $schemeId").use {
            it.moveToFirst()
            it.getString(0) to it.getString(1)
        }
        val baseNameChars = baseName.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        val optionChars = option.replace("'", "''")
        val directSchemeId = database.rawQuery2("SELECT " +
                "sc_id FROM schemes WHERE sc_base_name LIKE '%$baseNameChars%' ESCAPE '!' AND sc_option = '$optionChars' AND sc_plan = 'Regular'").use {
            if (it.moveToFirst()) {
                it.getLong(0)
            } else {
                -1L
            }
        }
        val passivePlanSchemeId = database.rawQuery2("SELECT " +
                "sc_id FROM schemes WHERE sc_base_name LIKE '%$baseNameChars%' ESCAPE '!' AND sc_option = '$optionChars' AND sc_plan = 'Direct'").use {
            if (it.moveToFirst()) {
                it.getLong(0)
            } else {
                -1L
            }
        }

        return dbHelper.database.rawQuery2("SELECT " +
                "sc_id, sc_code, sc_name, sc_base_name, sc_type, sc_category, sc_subcategory, sc_plan, sc_option, $directSchemeId, " +
                "$passivePlanSchemeId FROM schemes WHERE sc_id = $schemeId")
    }

    fun queryUnitsInHand(portfolioId: Long, schemeId: Long): Cursor {
        // Per purchase lot, these are the units not yet matched to a sale. SUM(sp_units) is NULL
        // when a lot has no sale rows, so the full tr_units is kept. A lot of 100 with sales of 30
        // and 20 leaves 50. Only lots dated up to today with a non-zero NAV count.
        val sp = "SELECT tr_sc_id, CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - sum(sp_units)) END AS vir_units_in_hand " +
                "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id WHERE (tr_type = '${TransactionType.Investment.code}' OR tr_type = '${TransactionType.DividendReinvestment.code}') " +
                "AND tr_po_id = $portfolioId AND tr_sc_id = $schemeId AND tr_date <= '${today().asIsoDate()}' AND tr_nav != 0 GROUP BY tr_id"
        val qs = "SELECT sc_id, sc_fu_id, sc_name, sc_code, (SELECT SUM(vir_units_in_hand) FROM ($sp) ) AS sc_v_units_in_hand FROM schemes WHERE sc_id = $schemeId"
        return dbHelper.database.rawQuery2(qs)
    }

    /**
     * This returns null when no scheme has this id.
     */
    fun getSchemeCode(schemeId: Long): String? =
            dbHelper.database.rawQuery2("SELECT sc_code FROM schemes WHERE sc_id=$schemeId").use {
                if (it.moveToFirst()) it.getString(0) else null
            }

    fun getSchemeCodesByIsin(isin: List<String>): List<String> {
        val isinList = isin.joinToString(",") { "'${it.replace("'", "''")}'" }
        val cursor = dbHelper.database.rawQuery2("SELECT sc_code FROM schemes WHERE sc_isin_div_payout IN ($isinList) " +
                "OR sc_isin_div_reinvestment IN ($isinList)")
        // A set drops a code that matches both ISIN columns or more than one given ISIN.
        val schemes = mutableSetOf<String>()
        cursor.use {
            while (it.moveToNext()) {
                schemes.add(it.getString(0))
            }
        }
        return schemes.toList()
    }

    /**
     * This returns false when no transaction has this id, and also when its tr_type is NULL.
     */
    suspend fun deleteTransaction(id: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dbHelper.database
        val type = database.rawQuery2("SELECT tr_type FROM transactions WHERE tr_id = $id").use {
            if (it.moveToFirst()) {
                if (!it.isNull(0)) {
                    TransactionType.codeOf(it.getInt(0))
                } else {
                    null
                }
            } else {
                return@withContext false
            }
        }
        type?.let {
            when (it) {
                TransactionType.Investment -> isSipValidStatic(this@MutualFunds, database, id)
                TransactionType.Redemption -> isSwpDeletableStatic(this@MutualFunds, database, id)
                TransactionType.DividendReinvestment -> isSwpValidStatic(this@MutualFunds, database, id)
                TransactionType.DividendPayout -> deleteSipStaticS(this@MutualFunds, database, id)
            }
        } ?: false
    }

    fun queryPerformance(filter: String, category: String, subCategory: String, plan: String, limit: Int): Cursor {
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        // Blank tokens are skipped here, so an empty filter adds no name condition.
        val args = filterChars.split(" ")
        val sb = StringBuilder()
        args.forEach {
            if (it.isNotBlank()) {
                sb.append("AND (")
                        .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                        .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                        .append(") ")
            }
        }
        // "All", in any case, disables the subcategory filter. Plan and category are always
        // filtered.
        val subCategoryQuery = if (!subCategory.equals("All", true)) "AND sc_subcategory LIKE '${subCategory.replace("'", "''")}' " else ""
        val qs = "SELECT sc_id, sc_base_name, sc_subcategory, pd_rolling_base_date, pd_rolling_3y_mean, pd_rolling_3y_sd, pd_rolling_3y_min, pd_rolling_3y_max FROM schemes, performance_data " +
                "WHERE sc_id = pd_sc_id $sb AND sc_plan LIKE '${plan.replace("'", "''")}' AND sc_category LIKE '${category.replace("'", "''")}' $subCategoryQuery" +
                "ORDER BY pd_rolling_3y_mean DESC, sc_base_name ASC LIMIT $limit"
        return dbHelper.database.rawQuery2(qs)
    }

    /**
     * t1 is the sale and t2 the purchase that sale drew units from. The second column values sold
     * units at the sale's tr_e_nav. The third values them at the purchase's tr_e_nav, but counts
     * reinvested-dividend lots as 0.0. For example, 10 units bought at 20 and sold at 25 give 250
     * and 200.
     */
    fun querySalePerPurchase(portfolioId: Long, fromDate: LocalDate, toDate: LocalDate): Cursor {
        val qs = "SELECT t1.tr_sc_id, SUM(t1.tr_e_nav * sp_units), SUM( CASE WHEN t2.tr_type = ${TransactionType.DividendReinvestment.code} " +
                "THEN 0.0 ELSE t2.tr_e_nav * sp_units END) FROM transactions t1,transactions t2,sale_per_purchase WHERE " +
                "t1.tr_id = sp_sa_id AND " +
                "  t2.tr_id = sp_pu_id AND " +
                "  t1.tr_po_id = $portfolioId AND " +
                "  t1.tr_date BETWEEN '${fromDate.asIsoDate()}' AND '${toDate.asIsoDate()}' GROUP BY " +
                "t1.tr_sc_id"
        return dbHelper.database.rawQuery2(qs)
    }

            suspend fun deleteSip(sipId: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        deleteSipStatic(this@MutualFunds, dbHelper.database, sipId)
    }

    suspend fun deleteSwp(swpId: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        deleteSwpStatic(this@MutualFunds, dbHelper.database, swpId)
    }

            suspend fun deleteAllTransactions(portfolioId: Long, schemeId: Long): Boolean =
            withContext(PortfolioDatabase.scope.coroutineContext) {
                val database = dbHelper.database
                // Recalculation runs inside one transaction, so a failure rolls back every change
                // and the exception reaches the caller.
                database.beginTransaction()
                try {
                    recalculateSalesStatic(this@MutualFunds, database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Refresh and change dispatch run only after endTransaction, so observers read
                // committed data.
                dbHelper.store.refresh()
                dbHelper.dispatchChange(force = true)
                true
            }

    fun getNavUpdateVersions(): String {
        val sb = StringBuilder()
        // Distinct versions, newest first, at most ten, joined with "/". An empty table gives "".
        dbHelper.database.query(true, "schemes", arrayOf("sc_nav_update_version"), null, null, null, null,
                "sc_nav_update_version DESC", "10")
                .use {
                    if (it.moveToFirst()) {
                        sb.append(it.getString(0))
                    }
                    while (it.moveToNext()) {
                        sb.append("/").append(it.getString(0))
                    }
                }
        return sb.toString()
    }

    suspend fun loadScheme(id: Long) =
            withContext(Dispatchers.IO) { SipQuery(id, this@MutualFunds) }
}
