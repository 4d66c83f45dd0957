package app.nav

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.format.formatIsoDate
import app.mutualfunds.NavFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * The NAV of a scheme for a transaction date, fetched from the backend: the NAV of that date, or,
 * when the date has none, the NAVs just before and after it for the user to choose from. The entry
 * forms use one result (loadNav/schemeResult); the switch form one each for its source and target.
 */
class NavViewModel(application: Application) : AndroidViewModel(application) {
    /** navs holds (ISO date, NAV) pairs, the earlier date first. */
    class MutualFundScheme(val code: String, val navs: List<Pair<String, Number>>) {
        fun hasMultipleNavs(): Boolean = navs.size > 1
    }

    private val schemeLiveData = MutableLiveData<MutualFundScheme?>()
    val sourceNavLiveData = MutableLiveData<MutualFundScheme?>()
    val targetNavLiveData = MutableLiveData<MutualFundScheme?>()

    // The scheme and date each result was last asked for.
    private val requests = HashMap<MutableLiveData<MutualFundScheme?>, Pair<String, LocalDate>>()

    fun schemeResult(): LiveData<MutualFundScheme?> = schemeLiveData

    fun loadNav(code: String, date: LocalDate, force: Boolean) = load(schemeLiveData, code, date, force)

    fun loadSourceNav(code: String, date: LocalDate, force: Boolean) = load(sourceNavLiveData, code, date, force)

    fun loadTargetNav(code: String, date: LocalDate, force: Boolean) = load(targetNavLiveData, code, date, force)

    /** Unless forced, a request for the scheme and date already asked for fetches nothing. */
    private fun load(result: MutableLiveData<MutualFundScheme?>, code: String, date: LocalDate, force: Boolean) {
        val request = code to date
        if (!force && requests[result] == request) return
        requests[result] = request
        viewModelScope.launch {
            val navs = withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                val before = NavFetcher.fetchNavForDate(context, code, date, true)
                if (before != null && before.first == date.formatIsoDate()) listOf(before)
                else listOfNotNull(before, NavFetcher.fetchNavForDate(context, code, date, false))
            }
            // A later request for another scheme or date replaces this one.
            if (requests[result] == request)
                result.value = MutualFundScheme(code, navs.map { it.first to it.second.toBigDecimal() })
        }
    }
}
