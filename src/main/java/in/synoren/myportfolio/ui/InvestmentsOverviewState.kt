/*
 * Holds Compose state for an investments overview screen: a portfolio status summary, an asset
 * allocation tree, and two display choices for amount and grouping. The secondary constructor
 * reads both choices from the default preferences, and the update methods write them back there
 * before changing the state. The Saver keeps only the two choice names, so overview and allocation
 * restart at their defaults and must be loaded again. loadOverview and loadAssetAllocation do
 * their cursor work on Dispatchers.Default, then replace the observable property; an id of -1
 * covers every portfolio.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import app.format.isOnOrBefore
import app.format.getBigDecimal
import app.format.getDate
import app.format.getDefaultPreferences
import app.format.getLong
import app.format.isMfUseCustomCategories
import app.format.roundHalfUp
import app.format.today
import app.portfolio.getDatabase
import app.ui.common.AssetAllocation
import app.ui.common.PortfolioStatus
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both parameters only seed observable state. The private setters mean the choices change only
 * through the update methods, and the results change only through the load methods.
 */
class InvestmentsOverviewState(amountToShow: AmountMode, options: GroupMode) {
	/**
	 * Stays at a default PortfolioStatus() until loadOverview finishes, and is then replaced as a
	 * whole rather than changed in place.
	 */
	var overview by mutableStateOf(PortfolioStatus())
		private set

	/**
	 * Root node labelled "Asset type" whose children are the per-category amounts. Replaced as a
	 * whole by loadAssetAllocation.
	 */
	var allocation by mutableStateOf(AssetAllocation())
		private set

	var amountToShow by mutableStateOf(amountToShow)
		private set

	var options by mutableStateOf(options)
		private set

	/**
	 * Seeds both choices from the default preferences. updateAmountToShow and updateOptions write
	 * to that same preferences object.
	 */
	constructor(context: Context) : this(
		loadAllocationType(context.getDefaultPreferences()),
		loadOptions(context.getDefaultPreferences())
	)

	/**
	 * Saves before assigning the state. It does not reload the allocation; the caller must call
	 * loadAssetAllocation with the new mode.
	 */
	fun updateAmountToShow(context: Context, amountToShow: AmountMode) {
		saveAllocationType(context.getDefaultPreferences(), amountToShow)
		this.amountToShow = amountToShow
	}

	fun updateOptions(context: Context, options: GroupMode) {
		saveOptions(context.getDefaultPreferences(), options)
		this.options = options
	}

	/**
	 * The modes arrive as parameters and are not read from amountToShow or options, so the caller
	 * decides which choice the result reflects.
	 */
	suspend fun loadAssetAllocation(
		context: Context,
		id: Long,
		amountMode: AmountMode,
		groupMode: GroupMode
	) {
		// The cursor reads and arithmetic run off the caller's thread. The assignment happens once
		// withContext returns, back on the caller's context.
		allocation = withContext(Dispatchers.Default) {
			if (groupMode == GroupMode.Basic)
				computeBasicAllocation(context, id, amountMode)
			else
				computeBifurcatedAllocation(context, id, amountMode)
		}
	}

	suspend fun loadOverview(context: Context, id: Long) {
		overview = withContext(Dispatchers.Default) {
			val database = context.getDatabase()
			// -1 selects all portfolios
			val cursor = if (id == -1L) database.portfolios.queryAllPortfolios(0) else database.portfolios.queryPortfolioDetails(id)
			// use closes the cursor even if getColumnIndexOrThrow throws for a missing column.
			cursor.use {
			val portfolioIdIndex = cursor.getColumnIndexOrThrow("po_id")
			val unitsHandCostIndex =
				cursor.getColumnIndexOrThrow("tr_v_units_in_hand_cost")
			val unitsHandCostAdjustedIndex =
				cursor.getColumnIndexOrThrow("tr_v_units_in_hand_cost_adjusted")
			val tsUnitsInHandCostIndex = cursor.getColumnIndexOrThrow("ts_v_units_in_hand_cost")
			val tgbUnitsInHandCostIndex = cursor.getColumnIndexOrThrow("tgb_v_units_in_hand_cost")
			val latestValueIndex = cursor.getColumnIndexOrThrow("tr_v_latest_value")
			val tsLatestValueIndex = cursor.getColumnIndexOrThrow("ts_v_latest_value")
			val tgbLatestValueIndex = cursor.getColumnIndexOrThrow("tgb_v_latest_value")
			val prevValueIndex = cursor.getColumnIndexOrThrow("tr_v_prev_value")
			val tsPrevValueIndex = cursor.getColumnIndexOrThrow("ts_v_prev_value")
			val tgbPrevValueIndex = cursor.getColumnIndexOrThrow("tgb_v_prev_value")
			val depositCostIndex = cursor.getColumnIndexOrThrow("deposit_cost")
			val depositLatestValueIndex = cursor.getColumnIndexOrThrow("deposit_current_value")
			val tipAmountIndex = cursor.getColumnIndexOrThrow("tip_amount")
			val tipValueIndex = cursor.getColumnIndexOrThrow("tip_v_balance")
			// Running totals over every returned row, kept as doubles; on an empty cursor all four
			// stay 0.0.
			var cashValue = 0.0
			var latestValue = 0.0
			var prevValue = 0.0
			var unrealized = 0.0
			while (cursor.moveToNext()) {
				val portfolioId = cursor.getLong(portfolioIdIndex)
				// Despite its name, this sums cost: adjusted mutual fund cost, stock and SGB cost,
				// and deposit cost. The tip amount is added only when its balance is non-zero, so
				// a tip of 5000 with a balance of 0 adds nothing.
				val units = cursor.getDouble(unitsHandCostAdjustedIndex) +
						cursor.getDouble(tsUnitsInHandCostIndex) +
						cursor.getDouble(tgbUnitsInHandCostIndex) +
						(if (cursor.getDouble(tipValueIndex) == 0.0) 0.0 else cursor.getDouble(tipAmountIndex)) +
						cursor.getDouble(depositCostIndex)
				val latest = cursor.getDouble(latestValueIndex) +
						cursor.getDouble(tsLatestValueIndex) +
						cursor.getDouble(tgbLatestValueIndex) +
						cursor.getDouble(tipValueIndex) +
						cursor.getDouble(depositLatestValueIndex)
				// Tip balance and deposit current value appear in both latest and prev, so they
				// cancel out of the day change. Only the mutual fund, stock and SGB values move
				// it.
				val prev = cursor.getDouble(prevValueIndex) +
						cursor.getDouble(tsPrevValueIndex) +
						cursor.getDouble(tgbPrevValueIndex) +
						cursor.getDouble(tipValueIndex) +
						cursor.getDouble(depositLatestValueIndex)
				// units already holds the adjusted mutual fund cost, so adding it back and
				// subtracting the unadjusted cost swaps one for the other. Example: latest 12000,
				// units 10000 with adjusted 6000, unadjusted 6500, dividends 300 gives
				// 12000-10000+6000-6500+300 = 1800. The dividend lookup is one extra query per
				// row.
				val value =
					latest - units + cursor.getDouble(unitsHandCostAdjustedIndex) - cursor.getDouble(unitsHandCostIndex) +
						(database.mutualFunds.getPortfolioDividends(portfolioId)).toDouble()
				cashValue += units
				latestValue += latest
				prevValue += prev
				unrealized += value
			}
			// Example: latest 10200 and prev 10000 give a change of 200 and a percent of 0.02,
			// which is a fraction and not already multiplied by 100.
			val dayChange = latestValue - prevValue
			// NaN instead of dividing by zero, which covers an empty cursor or portfolios with no
			// previous value.
			val dayChangePercent = if (prevValue == 0.0) Double.NaN else dayChange / prevValue
			// Queried once with the requested id, -1 included, and not per row.
			val cashBalance = database.portfolios.getPortfolioIrr(id)
			PortfolioStatus(
				cashValue,
				latestValue,
				dayChange,
				dayChangePercent,
				unrealized,
				cashBalance
			)
			} // use
		}
	}

	/**
	 * One child per asset type. Each type's amount is summed across the selected portfolios before
	 * being truncated to Int.
	 */
	private fun computeBasicAllocation(context: Context, id: Long, amountMode: AmountMode): AssetAllocation {
		val database = context.getDatabase()
		// -1 expands to every po_id returned by queryPortfolioNames; any other id is used on its
		// own.
		val portfolioIds = if (id == -1L) {
			database.portfolios.queryPortfolioNames().use { cursor ->
				val ids = ArrayList<Long>()
				while (cursor.moveToNext()) ids.add(cursor.getLong("po_id"))
				ids
			}
		} else listOf(id)
		val breakdown = mutableListOf<AssetAllocation>()

		var mfAmount = BigDecimal.ZERO
		portfolioIds.forEach {
			// Only the first row of the summary is read, and the result of moveToFirst is not
			// checked.
			database.mutualFunds.queryPortfolioSummary(it).use { cursor ->
				cursor.moveToFirst()
				var mfCostAmount =
					cursor.getBigDecimal("tr_v_units_in_hand_cost_adjusted", 2)
				val mfLatestValue = cursor.getBigDecimal("tr_v_latest_value", 2)
				// Any mode other than Investment uses the latest value in place of cost.
				if (amountMode != AmountMode.Investment)
					mfCostAmount = mfLatestValue
				mfAmount = mfAmount.add(mfCostAmount)
			}
		}
		var amount = 0
		// Only positive totals get a child, so zero or negative types are left out. toInt
		// truncates, so 1234.99 becomes 1234, and the root total adds the same truncated figures
		// as its children.
		if (mfAmount > BigDecimal.ZERO) {
			amount += mfAmount.toInt()
			breakdown.add(AssetAllocation("Mutual funds", mfAmount.toInt()))
		}

		var stocksAmount = BigDecimal.ZERO
		portfolioIds.forEach {
			database.stocks.getPortfolioSummary(it).use { cursor ->
				cursor.moveToFirst()
				var stockCostAmount =
					cursor.getBigDecimal("ts_v_units_in_hand_cost", 2)
				val stockLatestValue = cursor.getBigDecimal("ts_v_latest_value", 2)
				if (amountMode != AmountMode.Investment)
					stockCostAmount = stockLatestValue
				stocksAmount = stocksAmount.add(stockCostAmount)
			}
		}
		if (stocksAmount > BigDecimal.ZERO) {
			amount += stocksAmount.toInt()
			breakdown.add(AssetAllocation("Stocks", stocksAmount.toInt()))
		}
		var sgbAmount = BigDecimal.ZERO
		portfolioIds.forEach {
			database.sgb.sgbSummary(it).use { cursor ->
				cursor.moveToFirst()
				var sgbCostAmount =
					cursor.getBigDecimal("tgb_v_units_in_hand_cost", 2)
				val sgbLatestValue =
					cursor.getBigDecimal("tgb_v_latest_value", 2)
				if (amountMode != AmountMode.Investment)
					sgbCostAmount = sgbLatestValue
				sgbAmount = sgbAmount.add(sgbCostAmount)
			}
		}
		if (sgbAmount > BigDecimal.ZERO) {
			amount += sgbAmount.toInt()
			breakdown.add(AssetAllocation("SGB", sgbAmount.toInt()))
		}
		var ppfAmount = 0
		// The PPF helpers return Int amounts as of today, either invested so far or value so far,
		// depending on the mode.
		portfolioIds.forEach {
			ppfAmount +=
				if (amountMode == AmountMode.Investment)
					database.ppf.investedUpTo(portfolioId = it, date = today())
				else database.ppf.valueUpTo(
					portfolioId = it,
					date = today()
				)
		}
		if (ppfAmount > 0) {
			amount += ppfAmount
			breakdown.add(AssetAllocation("PPF", ppfAmount))
		}
		var depositAmount = 0
		portfolioIds.forEach {
			// The loop stops at the first row whose close date is on or before today, so no row
			// after it is counted. The sort arguments given to the query decide which rows come
			// first.
			database.deposits.queryDepositsSorted(it, 0, 2, true).use { cursor ->
				val depositAmountIndex =
					cursor.getColumnIndexOrThrow("deposit_amount")
				val depositCostIndex =
					cursor.getColumnIndexOrThrow("deposit_cost")
				val depositMaturityIndex =
					cursor.getColumnIndexOrThrow("deposit_date_close")
				val depositIsCumulativeIndex =
					cursor.getColumnIndexOrThrow("deposit_is_cumulative")
				val depositLatestValueIndex =
					cursor.getColumnIndexOrThrow("deposit_current_value")
				val today = today()
				var investedValue = 0.0
				var latestValue = 0.0
				while (cursor.moveToNext()) {
					val amount = cursor.getDouble(depositAmountIndex)
					val depositCost = cursor.getDouble(depositCostIndex)
					val isMatured = cursor.getDate(depositMaturityIndex).isOnOrBefore(
						today
					)
					val cumulative = cursor.getInt(depositIsCumulativeIndex) != 0
					val currentValue = cursor.getDouble(depositLatestValueIndex)
					if (isMatured) break
					investedValue += depositCost
					// Cumulative deposits count their current value; non-cumulative ones count
					// their principal amount. Cost is always deposit_cost.
					latestValue += if (cumulative) currentValue else amount
				}
				// Truncated once per portfolio, so an invested total of 10000.75 adds 10000.
				depositAmount +=
					if (amountMode == AmountMode.Investment)
						investedValue.toInt()
					else latestValue.toInt()
			}
		}
		if (depositAmount > 0) {
			amount += depositAmount
			breakdown.add(AssetAllocation("Deposits", depositAmount))
		}
		// The root amount equals the sum of the included children, which are ordered largest
		// first.
		return AssetAllocation(
			"Asset type",
			amount,
			breakdown.sortedWith(AmountDescComparator())
		)
	}

	/**
	 * Same totals as the basic allocation, except mutual funds are split by category and stocks
	 * into shares versus ETFs.
	 */
	private fun computeBifurcatedAllocation(
		context: Context,
		id: Long,
		amountMode: AmountMode
	): AssetAllocation {
		val database = context.getDatabase()
		val portfolioIds = if (id == -1L) {
			database.portfolios.queryPortfolioNames().use { cursor ->
				val ids = ArrayList<Long>()
				while (cursor.moveToNext()) ids.add(cursor.getLong("po_id"))
				ids
			}
		} else listOf(id)
		val preferences = context.getDefaultPreferences()
		// Chooses between the sc_category_s and sc_category column as the source of each holding's
		// category.
		val mfUseCustomCategories = preferences.isMfUseCustomCategories()
		val breakdown = mutableListOf<AssetAllocation>()

		var mfAmountEquity = BigDecimal.ZERO
		var mfAmountDebt = BigDecimal.ZERO
		var mfAmountHybrid = BigDecimal.ZERO
		var mfAmountOther = BigDecimal.ZERO
		portfolioIds.forEach {
			database.mutualFunds.queryHoldingsSorted(it, 0, 1, true).use { cursor ->
				val subCategoryIndex = if (mfUseCustomCategories)
					cursor.getColumnIndexOrThrow("sc_category_s")
				else cursor.getColumnIndexOrThrow("sc_category")
				val latestNavIndex = cursor.getColumnIndexOrThrow("sc_nav")
				val unitsIndex = cursor.getColumnIndexOrThrow("tr_v_units_in_hand")
				val unitsHandCostIndex =
					cursor.getColumnIndexOrThrow("tr_v_units_in_hand_cost")
				val unitsHandCostAdjustedIndex =
					cursor.getColumnIndexOrThrow("tr_v_units_in_hand_cost_adjusted")
				while (cursor.moveToNext()) {
					val category = cursor.getString(subCategoryIndex)
					val mfUnitCost = cursor.getBigDecimal(unitsHandCostIndex, 2)
					val mfUnitCostAdjusted =
						cursor.getBigDecimal(unitsHandCostAdjustedIndex, 2)
					// Stops at the first holding whose cost is below 1, so no holding after it is
					// counted.
					if (mfUnitCost < BigDecimal.ONE) break
					val units = cursor.getDouble(unitsIndex)
					val nav = cursor.getDouble(latestNavIndex)
					// Market value is NAV times units, rounded to 4 places; Investment mode uses
					// the adjusted cost instead.
					val value = (nav * units).roundHalfUp(4)
					val amount =
						if (amountMode == AmountMode.Investment) mfUnitCostAdjusted else value
					// Only the exact strings Equity, Debt and Hybrid match. Any other category,
					// including a null one, goes into Other.
					when (category) {
						"Equity" -> mfAmountEquity = mfAmountEquity.add(amount)
						"Debt" -> mfAmountDebt = mfAmountDebt.add(amount)
						"Hybrid" -> mfAmountHybrid = mfAmountHybrid.add(amount)
						else -> mfAmountOther = mfAmountOther.add(amount)
					}
				}
			}
		}
		// Same rule as the basic allocation: only positive totals get a child, each truncated with
		// toInt.
		var amount = 0
		if (mfAmountEquity > BigDecimal.ZERO) {
			amount += mfAmountEquity.toInt()
			breakdown.add(
				AssetAllocation(
					"Mutual funds: Equity", mfAmountEquity.toInt()
				)
			)
		}
		if (mfAmountDebt > BigDecimal.ZERO) {
			amount += mfAmountDebt.toInt()
			breakdown.add(
				AssetAllocation(
					"Mutual funds: Debt", mfAmountDebt.toInt()
				)
			)
		}
		if (mfAmountHybrid > BigDecimal.ZERO) {
			amount += mfAmountHybrid.toInt()
			breakdown.add(
				AssetAllocation(
					"Mutual funds: Hybrid", mfAmountHybrid.toInt()
				)
			)
		}
		if (mfAmountOther > BigDecimal.ZERO) {
			amount += mfAmountOther.toInt()
			breakdown.add(
				AssetAllocation(
					"Mutual funds: Other", mfAmountOther.toInt()
				)
			)
		}

		var stockAmountShares = BigDecimal.ZERO
		var stockAmountEtfs = BigDecimal.ZERO
		portfolioIds.forEach {
			database.stocks.getHoldingsSummary(it, 0, 0, true).use { cursor ->
				val sectorIndex =
					cursor.getColumnIndexOrThrow("st_industry_sub_group")
				val latestPriceIndex = cursor.getColumnIndexOrThrow("st_price")
				val unitsHandIndex = cursor.getColumnIndexOrThrow("ts_v_units_in_hand")
				val unitsHandCostIndex =
					cursor.getColumnIndexOrThrow("ts_v_units_in_hand_cost")
				while (cursor.moveToNext()) {
					val units = cursor.getDouble(unitsHandIndex)
					val cost = cursor.getBigDecimal(unitsHandCostIndex, 2)
					var sector = cursor.getString(sectorIndex)
					// A blank sector becomes "Other", which then falls into the shares bucket
					// below.
					if (sector.isEmpty()) sector = "Other"
					// Stops at the first row with no units in hand, so no row after it is counted.
					if (units <= 0.0) break
					val price = cursor.getDouble(latestPriceIndex)
					val value = (price * units).roundHalfUp(2)
					val amount =
						if (amountMode == AmountMode.Investment) cost else value
					// Rows whose industry sub group is "Mutual Fund Scheme" are counted as ETFs;
					// every other sector counts as shares.
					when (sector) {
						"Mutual Fund Scheme" -> stockAmountEtfs = stockAmountEtfs.add(amount)
						else -> stockAmountShares = stockAmountShares.add(amount)
					}
				}
			}
		}
		if (stockAmountShares > BigDecimal.ZERO) {
			amount += stockAmountShares.toInt()
			breakdown.add(
				AssetAllocation(
					"Stocks",
					stockAmountShares.toInt()
				)
			)
		}
		if (stockAmountEtfs > BigDecimal.ZERO) {
			amount += stockAmountEtfs.toInt()
			breakdown.add(
				AssetAllocation(
					"Stocks: ETF", stockAmountEtfs.toInt()
				)
			)
		}

		// SGB, PPF and deposit totals below follow the same rules as in the basic allocation.
		var sgbAmount = BigDecimal.ZERO
		portfolioIds.forEach {
			database.sgb.sgbSummary(it).use { cursor ->
				cursor.moveToFirst()
				var sgbCostAmount =
					cursor.getBigDecimal("tgb_v_units_in_hand_cost", 2)
				val sgbLatestValue =
					cursor.getBigDecimal("tgb_v_latest_value", 2)
				if (amountMode != AmountMode.Investment)
					sgbCostAmount = sgbLatestValue
				sgbAmount = sgbAmount.add(sgbCostAmount)
			}
		}
		if (sgbAmount > BigDecimal.ZERO) {
			amount += sgbAmount.toInt()
			breakdown.add(AssetAllocation("SGB", sgbAmount.toInt()))
		}

		var ppfAmount = 0
		portfolioIds.forEach {
			ppfAmount +=
				if (amountMode == AmountMode.Investment)
					database.ppf.investedUpTo(portfolioId = it, date = today())
				else database.ppf.valueUpTo(
					portfolioId = it,
					date = today()
				)
		}
		if (ppfAmount > 0) {
			amount += ppfAmount
			breakdown.add(AssetAllocation("PPF", ppfAmount))
		}
		var depositAmount = 0
		portfolioIds.forEach {
			database.deposits.queryDepositsSorted(it, 0, 2, true).use { cursor ->
				val depositAmountIndex =
					cursor.getColumnIndexOrThrow("deposit_amount")
				val depositCostIndex =
					cursor.getColumnIndexOrThrow("deposit_cost")
				val depositMaturityIndex =
					cursor.getColumnIndexOrThrow("deposit_date_close")
				val depositIsCumulativeIndex =
					cursor.getColumnIndexOrThrow("deposit_is_cumulative")
				val depositLatestValueIndex =
					cursor.getColumnIndexOrThrow("deposit_current_value")
				val today = today()
				var investedValue = 0.0
				var latestValue = 0.0
				while (cursor.moveToNext()) {
					val amount = cursor.getDouble(depositAmountIndex)
					val depositCost = cursor.getDouble(depositCostIndex)
					val isMatured = cursor.getDate(depositMaturityIndex).isOnOrBefore(
						today
					)
					val cumulative = cursor.getInt(depositIsCumulativeIndex) != 0
					val currentValue = cursor.getDouble(depositLatestValueIndex)
					if (isMatured) break
					investedValue += depositCost
					latestValue += if (cumulative) currentValue else amount
				}
				depositAmount +=
					if (amountMode == AmountMode.Investment)
						investedValue.toInt()
					else latestValue.toInt()
			}
		}
		if (depositAmount > 0) {
			amount += depositAmount
			breakdown.add(AssetAllocation("Deposits", depositAmount))
		}
		// Sorted with AmountDescComparator2, which gives the same order as AmountDescComparator.
		return AssetAllocation(
			"Asset type",
			amount,
			breakdown.sortedWith(AmountDescComparator2())
		)
	}

	/**
	 * Orders by amount descending by swapping the arguments. Equal amounts compare as 0, and
	 * sortedWith is stable, so ties keep their insertion order.
	 */
	class AmountDescComparator : Comparator<AssetAllocation> {

		override fun compare(a: AssetAllocation, b: AssetAllocation): Int {
			return compareValues(b.amount, a.amount)
		}
	}

	/**
	 * Same ordering as AmountDescComparator.
	 */
	class AmountDescComparator2 : Comparator<AssetAllocation> {

		override fun compare(a: AssetAllocation, b: AssetAllocation): Int {
			return compareValues(b.amount, a.amount)
		}
	}

	companion object {

		/**
		 * Saves only the two enum names and rebuilds through the primary constructor with valueOf.
		 * Renaming an enum constant therefore makes restoring an older saved name throw
		 * IllegalArgumentException.
		 */
		val Saver: Saver<InvestmentsOverviewState, Any> =
			listSaver(save = {
				listOf(
					it.amountToShow.name,
					it.options.name
				)
			}, restore = {
				InvestmentsOverviewState(
					AmountMode.valueOf(it[0] as String),
					GroupMode.valueOf(it[1] as String)
				)
			})
	}

	/**
	 * Investment selects cost figures; every other value selects current or latest value, because
	 * the code checks the mode against Investment.
	 */
	enum class AmountMode {

		Investment, Value
	}

	/**
	 * Basic selects the per-type allocation; any other value selects the split allocation.
	 */
	enum class GroupMode {

		Basic, BifurcateMutualFunds
	}
}
