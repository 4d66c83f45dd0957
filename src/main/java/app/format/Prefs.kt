/*
 * Adds typed properties to PrefsStore, each backed by one key and written through edit. Date and
 * LocalDate keys that were never written read as null.
 */
package app.format

import androidx.core.content.edit
import app.license.PrefsStore
import org.joda.time.DateTime
import org.joda.time.LocalDate

private const val COMPARE_RETURNS_SCHEMES_KEY = "compare_returns_schemes"
/**
 * Stored as a string set, so order is lost and duplicates merge: [3, 1, 3] is saved as {"3", "1"}
 * and may read back as [1, 3] or [3, 1]. A missing key reads as an empty list.
 */
var PrefsStore.compareReturnsSchemes: List<Long>
    get() = getStringSet(COMPARE_RETURNS_SCHEMES_KEY, null)?.map { it.toLong() } ?: emptyList()
    set(value) = edit { putStringSet(COMPARE_RETURNS_SCHEMES_KEY, value.map { it.toString() }.toSet()) }

var PrefsStore.exploreMfLastSyncTime: DateTime?
    get() = getDateTime("explore_mf_last_sync_time", null)
    set(value) = edit { putDateTime("explore_mf_last_sync_time", value) }

var PrefsStore.googleDriveBackupTime: DateTime?
    get() = getDateTime("google_drive_backup_time", null)
    set(value) = edit { putDateTime("google_drive_backup_time", value) }

var PrefsStore.autoBackupTime: DateTime?
    get() = getDateTime("auto_backup_time_key", null)
    set(value) = edit { putDateTime("auto_backup_time_key", value) }

/**
 * Defaults to true when the key was never written; setLaEnabled writes the same key.
 */
val PrefsStore.laEnabled: Boolean
    get() = getBoolean("la", true)

fun PrefsStore.setLaEnabled(enabled: Boolean) {
    edit { putBoolean("la", enabled) }
}

private const val PORTFOLIO_STATUS_NOTIFICATION_DATE = "portfolio_status_notification_date"

var PrefsStore.portfolioStatusNotificationDate: LocalDate?
    get() = getLocalDate(PORTFOLIO_STATUS_NOTIFICATION_DATE, null)
    set(value) = edit { putLocalDate(PORTFOLIO_STATUS_NOTIFICATION_DATE, value) }

/**
 * Ads are shown while access is limited (`la`), that is without a subscription.
 */
fun PrefsStore.isAdsEnabled(): Boolean = laEnabled
