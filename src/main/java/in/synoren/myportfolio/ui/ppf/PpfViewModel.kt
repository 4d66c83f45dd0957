/*
 * Builds ready-to-display strings for a PPF account screen from the ppf DAO, always measured
 * against today's date. Four KeyedLiveData holders each run one loader: summary, transactions and
 * progress are keyed by the account id, while schemes are keyed by Unit and read the tipId field.
 * setTipId must be called first; it records the id and starts all four loads. After that, a
 * ChangeObserver calls onRefreshEvent on database changes, which reloads all four for the stored
 * id. onCleared unregisters that observer when the ViewModel is discarded.
 */
package `in`.synoren.myportfolio.ui.ppf

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.format.currencyFormat as fmtCur
import app.format.percentFormat as fmtPercent
import app.format.today as defaultDate
import app.format.formatFiniteFloatOrDash
import app.format.formatFiniteOrDash
import app.format.formatInt
import app.format.formatShortDate
import app.format.getDate
import app.format.getDouble
import app.format.getInt
import app.format.numberFormat
import app.format.percentFormat
import app.finance.PensionRules
import app.portfolio.ChangeObserver
import app.portfolio.DbChange
import app.portfolio.PpfTransactionDao
import app.portfolio.Result
import app.portfolio.getDatabase
import app.portfolio.readEnumAt
import app.resources.KeyedLiveData
import java.math.BigDecimal

class PpfViewModel(app: Application) : AndroidViewModel(app) {

    val summaryLive = KeyedLiveData(viewModelScope, ::loadSummary)
    val transactionsLive = KeyedLiveData(viewModelScope, ::loadTransactions)
    val progressLive = KeyedLiveData(viewModelScope, ::loadProgress)
    /**
     * loadSchemes takes no key and reads tipId directly, so it sees whatever id setTipId last
     * stored.
     */
    val schemesLive = KeyedLiveData<Unit, List<SchemeItem>>(viewModelScope) { loadSchemes() }

    private val state = MutableLiveData<Result>()

    /**
     * -1 means no account chosen yet; setTipId never stores it.
     */
    private var tipId = -1L

    private val loader = ChangeObserver(app, ::onRefreshEvent)

    override fun onCleared() = loader.unregister()

    fun setTipId(tipId: Long) {
        // Skips -1 and repeated ids, so calling setTipId(5) twice (for example after a rotation)
        // loads the data only once.
        if (tipId != -1L && this.tipId != tipId) {
            this.tipId = tipId
            summaryLive.load(tipId)
            transactionsLive.load(this.tipId)
            progressLive.load(this.tipId)
            schemesLive.load(Unit)
        }
    }

    private fun loadSchemes(): List<SchemeItem> {
        val db = getApplication<Application>().getDatabase()

        val rows = db.ppf.getComparisonWithMfElss(getApplication(), tipId)

        return rows.map {
            SchemeItem(
                    it.schemeId,
                    it.schemeName,
                    formatInt(it.amount, fmtCur(fractionDigits = 0)),
                    formatFiniteOrDash(it.xirr, fmtPercent()),
            )
        }
    }

    private fun onRefreshEvent(c: DbChange) {
        // only the change kinds this screen depends on trigger a reload
        if (c.kind == 0 || c.kind == 7) {
            // Uses the stored tipId, which is still -1 if a change arrives before setTipId has
            // run.
            summaryLive.load(tipId)
            transactionsLive.load(tipId)
            progressLive.load(tipId)
            schemesLive.load(Unit)
        }
    }

    private fun loadTransactions(tipId: Long): List<TransactionRow> {
        val list = arrayListOf<TransactionRow>()
        val fmt = fmtCur(fractionDigits = 0)
        // use closes the cursor even if reading throws, and the column indexes are looked up once,
        // outside the loop.
        getApplication<Application>().getDatabase().ppf.getRecentTransactions(tipId, defaultDate()).use { c ->
            val iCOn = c.getColumnIndexOrThrow("tip_date")
            val iCTxType = c.getColumnIndexOrThrow("tip_type")
            val iCAmount = c.getColumnIndexOrThrow("tip_amount")
            while (c.moveToNext()) {
                val on = c.getDate(iCOn)
                val txType = c.readEnumAt(iCTxType)
                val amount = c.getInt(iCAmount)

                val date = formatShortDate(on)

                val type = when (txType) {
                    PpfTransactionDao.PpfTransactionType.Deposit -> "Deposit"
                    PpfTransactionDao.PpfTransactionType.Withdrawal -> "Withdrawal"
                    PpfTransactionDao.PpfTransactionType.Loan -> "Loan"
                    PpfTransactionDao.PpfTransactionType.LoanRepaid -> "Loan repaid"
                    PpfTransactionDao.PpfTransactionType.InterestEarned -> {
                        // An interest entry dated month 3, day 31 is labelled as earned; an entry
                        // on any other date is labelled as accumulated.
                        if (on.monthOfYear == 3 && on.dayOfMonth == 31)
                            "Interest earned"
                        else
                            "Interest accumulated"
                    }
                    PpfTransactionDao.PpfTransactionType.InterestPaid -> "Interest paid"
                }
                // Amounts are shown as currency with no fraction digits.
                list.add(TransactionRow(date, type, formatInt(amount, fmt)))
            }
        }
        return list
    }

    private fun loadSummary(tipId: Long): PpfSummary {
        val nfCompact = numberFormat(fractionDigits = 0)
        val fmtPercent = fmtPercent()
        val ppfDao = getApplication<Application>().getDatabase().ppf
        ppfDao.getPortfolioSummary(tipId, defaultDate())
            .use { c ->
                c.moveToFirst()
                val iCDeposits = c.getInt("tip_v_deposits")
                val iCInterestEarned = c.getInt("tip_v_interest_earned")
                val iCWithdrawals = c.getInt("tip_v_withdrawals")
                val iiRR = c.getDouble("ppf_irr")
                val openDate = ppfDao.getStartDate(tipId = tipId)
                val firstTransactionDate = ppfDao.getEndDate(tipId = tipId)
                // The opening date set in the settings, else the first transaction's date, as
                // Ppf2.getCloseDate counts; null when neither exists.
                val openedOn = openDate ?: firstTransactionDate
                val closableOn = ppfDao.getCloseDate(tipId = tipId)
                val maxLoan = ppfDao.getMaxLoan(tipId = tipId, date = defaultDate())
                val maxWithdraw = ppfDao.getMaxWithdrawal(tipId = tipId, date = defaultDate())
                val currentLN = PensionRules(defaultDate())
                // use is inline, so this return leaves loadSummary directly, and the cursor is
                // still closed first.
                return PpfSummary(
                    deposits = formatInt(iCDeposits, nfCompact),
                    interestEarned = formatInt(iCInterestEarned, nfCompact),
                    withdrawals = formatInt(iCWithdrawals, nfCompact),
                    balance = formatInt(
                        iCDeposits + iCInterestEarned - iCWithdrawals,
                        nfCompact
                    ),
                    irr = formatFiniteOrDash(iiRR, fmtPercent),
                    accountOpenedOn = if (openedOn != null) {
                        formatShortDate(openedOn)
                    } else {
                        ""
                    },
                    accountCanBeClosedOn = if (closableOn != null) {
                        formatShortDate(closableOn)
                    } else {
                        ""
                    },
                    maxLoan = formatInt(maxLoan, nfCompact),
                    maxWithdrawal = formatInt(maxWithdraw, nfCompact),
                    currentInterestRate = formatFiniteOrDash(
                        currentLN.rate.divide(BigDecimal(100))
                            .toDouble(),
                        fmtPercent
                    )
                )
            }
    }

    private fun loadProgress(tipId: Long): ProgressInfo {
        val fmtCur = fmtCur(fractionDigits = 0)

        val ppfDao = getApplication<Application>().getDatabase().ppf

        val s = ppfDao.getSummary(tipId, defaultDate())

        // An inactive account gets the default ProgressInfo: hasData is false, both ratios are
        // zero and both texts are empty.
        return if (s.active) {
            val deposited = s.deposited
            val target = s.target
            // This is float division, so 75000 deposited against a target of 150000 gives 0.5. A
            // zero target gives a non-finite ratio, and the text for it goes through
            // formatFiniteFloatOrDash.
            val annualRatio = deposited.toFloat() / target.toFloat()

            val interest = s.interest
            val interestTarget = s.maturityValue
            // Maturity progress compares the interest so far with the maturity value the DAO
            // reports.
            val interestRatio = interest.toFloat() / interestTarget.toFloat()

            val nfPercent = percentFormat(2, 0)

            ProgressInfo(
                true,
                annualRatio,
                formatInt(deposited, fmtCur) + " (" + formatFiniteFloatOrDash(
                    annualRatio,
                    nfPercent
                ) +
                    ") of " + formatInt(target, fmtCur),
                interestRatio,
                formatInt(interest, fmtCur) + " (" + formatFiniteFloatOrDash(
                    interestRatio,
                    nfPercent
                ) +
                    ") of " + formatInt(interestTarget, fmtCur)
            )
        } else {
            ProgressInfo()
        }
    }

    /**
     * One scheme from the DAO's comparison with MF ELSS schemes, with its value and XIRR already
     * formatted.
     */
    class SchemeItem(
        val id: Long,
        val schemeName: String,
        val value: String,
        val irr: String,
    )

    /**
     * Every field defaults to an empty string, so a PpfSummary built without arguments is a blank
     * summary.
     */
    class PpfSummary(
        val deposits: String = "",
        val interestEarned: String = "",
        val withdrawals: String = "",
        val balance: String = "",
        val irr: String = "",
        val accountOpenedOn: String = "",
        val accountCanBeClosedOn: String = "",
        val maxLoan: String = "",
        val maxWithdrawal: String = "",
        val currentInterestRate: String = "",
    )

    /**
     * The ratios are the fractions used for the progress bars, and each description pairs the
     * amount with its percentage and its target.
     */
    class ProgressInfo(
        val hasData: Boolean = false,
        val annualRatio: Float = 0f,
        val annualDescription: String = "",
        val maturityRatio: Float = 0f,
        val maturityDescription: String = "",
    )

    /**
     * One formatted row for each cursor row that getRecentTransactions returns.
     */
    class TransactionRow(
        val date: String,
        val type: String,
        val amount: String,
    )
}
