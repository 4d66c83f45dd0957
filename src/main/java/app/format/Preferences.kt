/*
 * SharedPreferences extensions for the theme choice, screen lock and screenshot flags, backup
 * scheduling, and per-list grouping and sort settings. Dates are stored as ISO strings through the
 * formatter helpers and read back with matching parsers. sharedPreferencesFlow turns preference
 * changes into a Flow of timestamps so observers can reload. Writers use the edit extension, which
 * applies changes asynchronously.
 */
package app.format

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.resources.Integers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate

fun SharedPreferences.isDarkTheme(context: Context): Boolean {
	// From Android P on, the "pref_theme" string decides; older versions read a separate boolean
	// key.
	return if (SDK_INT >= Build.VERSION_CODES.P) {
		val themeMode = this.getString("pref_theme", "Auto")
		// Dark unless the mode is "Light", or is "Auto" while the system is not in night mode;
		// e.g. "Auto" with system night on gives true, and any other string such as "Dark" gives
		// true.
		!(themeMode.equals("Auto", ignoreCase = true) && (context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_NO))
			&& !themeMode.equals("Light", ignoreCase = true)
	} else {
		this.getBoolean("pref_use_dark_theme", false)
	}
}

fun SharedPreferences.Editor.putDateTime(key: String, dateTime: DateTime?): SharedPreferences.Editor {
	// A null date passes null to putString, which removes the key, so getDateTime later returns
	// its default.
	return this.putString(key, dateTime?.let { it.formatIsoDateTime() })
}

fun SharedPreferences.Editor.putLocalDate(key: String, date: LocalDate?): SharedPreferences.Editor {
	return this.putString(key, date?.let { it.formatIsoDate() })
}

fun SharedPreferences.isDynamicColorSchemeEnabled(): Boolean {
	return this.getBoolean("pref_dynamic_color_scheme", false)
}

fun SharedPreferences.getThemeMode(context: Context): Int = when {
	// Dynamic colour on Android S and later takes precedence; only then are the Integers modes
	// returned, otherwise the AppCompat night modes.
	SDK_INT >= Build.VERSION_CODES.S && this.isDynamicColorSchemeEnabled() -> {
		if (this.isDarkTheme(context)) Integers.MODE_DYNAMIC_DARK_FOLLOW_SYSTEM
		else Integers.MODE_DYNAMIC_LIGHT_FOLLOW_SYSTEM
	}

	this.isDarkTheme(context) -> AppCompatDelegate.MODE_NIGHT_YES
	else -> AppCompatDelegate.MODE_NIGHT_NO
}

/**
 * Emits the current time in millis as a change signal, not the changed value; with no keys, every
 * change emits. awaitClose keeps the listener referenced and unregisters it when the collector
 * cancels, and trySend drops a signal rather than suspend if the buffer is full.
 */
fun sharedPreferencesFlow(context: Context, vararg keys: String): Flow<Long> = callbackFlow {
	val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
		if (keys.isEmpty() || keys.indexOf(key) != -1) {
			trySend(DateTime.now().millis)
		}
	}
	getDefaultPreferences(context).registerOnSharedPreferenceChangeListener(listener)
	awaitClose { getDefaultPreferences(context).unregisterOnSharedPreferenceChangeListener(listener) }
}

fun getDefaultPreferences(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

fun SharedPreferences.isScreenLockEnabled(): Boolean {
	return this.getBoolean("pref_use_screen_lock", false)
}

fun SharedPreferences.enableScreenshots() {
	this.edit {
		putBoolean("pref_allow_screenshot", true)
	}
}

fun SharedPreferences.disableScreenLock() {
	this.edit {
		// Screenshots are switched off in the same edit, so both flags change together.
		putBoolean("pref_use_screen_lock", false)
		putBoolean("pref_allow_screenshot", false)
	}
}

fun SharedPreferences.isScreenshotAllowed(): Boolean {
	// Defaults to true, so screenshots are allowed until a value is written.
	return this.getBoolean("pref_allow_screenshot", true)
}

fun SharedPreferences.isShareUsageAllowed(): Boolean {
	return this.getBoolean("pref_share_usage_and_technical_data", true)
}

fun SharedPreferences.isShareUsageEnabled(): Boolean {
	return this.getBoolean("pref_share_usage_and_technical_data", true)
}

fun SharedPreferences.isDailyNotificationEnabled(): Boolean {
	return this.getBoolean("pref_daily_notification", false)
}

fun SharedPreferences.getDateTime(key: String, defaultValue: DateTime?): DateTime? {
	// The default is formatted and then parsed back like a stored value; a malformed stored string
	// makes parseDateTime throw.
	val value = getString(key, defaultValue?.formatIsoDateTime())
	return value?.parseDateTime()
}

fun SharedPreferences.isBackupDue(lastModified: DateTime?): Boolean {
	val option = getString("pref_google_drive_backup_option", "manual")!!
	// Options are matched by prefix; any value not starting with "manual", "daily" or "weekly"
	// falls through to false.
	if (option.startsWith("manual")) {
		return false
	}

	// With no last-modified time, a non-manual option is always due.
	if (lastModified == null) {
		return true
	}

	// daysBetween counts whole days only: 23 hours gives 0, so "daily" waits a full day, and
	// "weekly" after 3 days returns false.
	val daysSinceModified = Days.daysBetween(lastModified, DateTime.now()).days
	return (option.startsWith("daily") && daysSinceModified >= 1)
		|| (option.startsWith("weekly") && daysSinceModified >= 7)
}

/**
 * Grouping and sort-order getters default to 0, and the ascending flags to true, when the key was
 * never written.
 */
fun SharedPreferences.getSgbSortOrder(): Int {
	return this.getInt("pref_sgb_sort_order", 0)
}

fun SharedPreferences.setSgbSortOrder(order: Int) {
	edit {
		putInt("pref_sgb_sort_order", order)
	}
}

fun SharedPreferences.getGroupSgbBy(): Int {
	return this.getInt("pref_group_sgb_by", 0)
}

fun SharedPreferences.setGroupSgbBy(order: Int) {
	edit {
		putInt("pref_group_sgb_by", order)
	}
}

fun SharedPreferences.isSgbSortAscending(): Boolean {
	return this.getBoolean("pref_sgb_sort_ascending", true)
}

fun SharedPreferences.setSgbSortAscending(order: Boolean) {
	edit {
		putBoolean("pref_sgb_sort_ascending", order)
	}
}

fun SharedPreferences.getGroupStocksBy(): Int {
	return this.getInt("pref_group_stocks_by", 0)
}

fun SharedPreferences.setGroupStocksBy(order: Int) {
	edit {
		putInt("pref_group_stocks_by", order)
	}
}

fun SharedPreferences.getStocksSortOrder(): Int {
	return this.getInt("pref_stocks_sort_order", 0)
}

fun SharedPreferences.setStocksSortOrder(order: Int) {
	edit {
		putInt("pref_stocks_sort_order", order)
	}
}

fun SharedPreferences.isStocksSortAscending(): Boolean {
	return this.getBoolean("pref_stocks_sort_ascending", true)
}

fun SharedPreferences.setStocksSortAscending(order: Boolean) {
	edit {
		putBoolean("pref_stocks_sort_ascending", order)
	}
}

fun SharedPreferences.getGroupDepositsBy(): Int {
	return this.getInt("pref_group_deposits_by", 0)
}

fun SharedPreferences.setGroupDepositsBy(order: Int) {
	edit {
		putInt("pref_group_deposits_by", order)
	}
}

fun SharedPreferences.getDepositsSortOrder(): Int {
	return this.getInt("pref_deposits_sort_order", 0)
}

fun SharedPreferences.setDepositsSortOrder(order: Int) {
	edit {
		putInt("pref_deposits_sort_order", order)
	}
}

fun SharedPreferences.isDepositsSortAscending(): Boolean {
	return this.getBoolean("pref_deposits_sort_ascending", true)
}

fun SharedPreferences.setDepositsSortAscending(order: Boolean) {
	edit {
		putBoolean("pref_deposits_sort_ascending", order)
	}
}

fun SharedPreferences.getLocalDate(key: String, defaultValue: LocalDate?): LocalDate? {
	val value = getString(key, defaultValue?.formatIsoDate())
	// Uses the strict ISO parser that matches putLocalDate's format, not the flexible
	// parseLocalDate; a malformed value throws.
	return value?.parseLocalDateStrict()
}

fun SharedPreferences.isMfUseCustomCategories(): Boolean {
	return this.getBoolean("pref_mf_use_custom_categories", false)
}

fun SharedPreferences.getGroupMfBy(): Int {
	return this.getInt("pref_group_mf_by", 0)
}

fun SharedPreferences.setGroupMfBy(order: Int) {
	edit {
		putInt("pref_group_mf_by", order)
	}
}

fun SharedPreferences.getFundsSortOrder(): Int {
	return this.getInt("pref_funds_sort_order", 0)
}

fun SharedPreferences.setFundsSortOrder(order: Int) {
	edit {
		putInt("pref_funds_sort_order", order)
	}
}

fun SharedPreferences.isFundsSortAscending(): Boolean {
	return this.getBoolean("pref_funds_sort_ascending", true)
}

fun SharedPreferences.setFundsSortAscending(order: Boolean) {
	edit {
		putBoolean("pref_funds_sort_ascending", order)
	}
}

fun SharedPreferences.getPortfolioSortOrder(): Int {
	// Unlike the other sort orders, the portfolio order defaults to 1.
	return this.getInt("pref_portfolio_sort_order", 1)
}

fun SharedPreferences.setPortfolioSortOrder(order: Int) {
	edit {
		putInt("pref_portfolio_sort_order", order)
	}
}
