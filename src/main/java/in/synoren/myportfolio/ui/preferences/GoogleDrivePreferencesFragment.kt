/*
 * Lets the user connect a Google account to the Drive app-data space, back up and restore app data
 * there, and see when the last backup was made. The nested Model view model owns the Drive helper
 * and publishes three flows: account info, one-off snackbar messages, and a busy flag. The
 * fragment collects all three while started. Sign-in is first tried silently when the model is
 * created. Tapping the account row signs out and then starts interactive sign-in, whose result
 * goes to explicitSignIn. Backup and restore run on the IO dispatcher and disable the screen until
 * they finish.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.drive.backup.DriveBackupHelper
import app.drive.backup.GoogleSignInHelper
import app.format.context
import app.license.CrashLogger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import app.format.driveTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.service.GoogleDriveBackupWorker
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class GoogleDrivePreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The defaults describe the signed-out state. A blank lastBackupSummary is shown as the "no
     * backup" text by applyAccountInfo.
     */
    data class GoogleAccountInfo(
        val isSignedIn: Boolean = false,
        val email: String = "",
        val lastBackupSummary: String = "",
    )

    class Model(application: Application) : AndroidViewModel(application) {
        /**
         * A null value means there is no Drive connection, so backup and restore only emit
         * gd_error. It is set in connectGoogleDrive and cleared on a null account, a failed
         * sign-in or sign-out.
         */
        private var driveService: DriveBackupHelper? = null

        private val accountInfoState = MutableStateFlow(GoogleAccountInfo())
        /**
         * The state flow is exposed as a shared flow that still replays its latest value, so each
         * restart of collection in the fragment redraws the current account state.
         */
        val accountInfoFlow = accountInfoState.asSharedFlow()

        /**
         * This flow has no replay and no buffer, so a message emitted while the fragment is not
         * collecting (not started) is dropped.
         */
        private val messageChannel = MutableSharedFlow<String>()
        val messageFlow = messageChannel.asSharedFlow()

        /**
         * This flag is true only while a backup or restore is running. The fragment disables the
         * whole preference screen while it is set.
         */
        private val signedInState = MutableStateFlow(false)
        val signedInFlow = signedInState.asSharedFlow()

        /**
         * A null account resets the info to its defaults and drops the Drive helper. Otherwise the
         * email is published with an empty summary, and connecting fills the summary in later.
         */
        private suspend fun signedIn(accountInfo: GoogleSignInAccount?) {
            if (accountInfo == null) {
                accountInfoState.emit(GoogleAccountInfo())
                driveService = null
            } else {
                accountInfoState.emit(GoogleAccountInfo(isSignedIn = true, email = accountInfo.email ?: ""))
                connectGoogleDrive(accountInfo)
            }
        }

        init {
            silentSignIn()
        }

        /**
         * Any failure, such as no earlier sign-in, is logged and leaves the account info at its
         * defaults.
         */
        private fun silentSignIn() = viewModelScope.launch(Dispatchers.IO) {
            try {
                val signInClient = GoogleSignInHelper.getSignInClient(context)
                val account = signInClient.silentSignIn().await()
                signedIn(account)
            } catch (e: Exception) {
                CrashLogger.logError("GoDrPr", e)
                driveService = null
            }
        }

        /**
         * The credential asks only for the DRIVE_APPDATA scope. The helper is stored before the
         * file listing, so backup and restore stay usable even if listing throws. Finding more
         * than one backup file is only logged.
         */
        private suspend fun connectGoogleDrive(account: GoogleSignInAccount): Unit? {
            val credential =
                GoogleAccountCredential.usingOAuth2(
                    getApplication<Application>(),
                    listOf(DriveScopes.DRIVE_APPDATA)
                )
            credential.selectedAccount = account.account

            val driveService =
                Drive
                    .Builder(driveTransport(), GsonFactory(), credential)
                    .build()

            val backupHelper = DriveBackupHelper(driveService)
            this.driveService = backupHelper
            try {
                val backupFileList = backupHelper.listBackupFileNames()
                if (backupFileList.size > 1) {
                    CrashLogger.logError("GoDrPr", string = "Multiple private backup files (${backupFileList.size}) found")
                }
            } catch (e: Exception) {
                CrashLogger.logError("GoDrPr", e)
            }
            return loadLastBackupInfo()
        }

        fun explicitSignIn(intent: Intent) = viewModelScope.launch(Dispatchers.IO) {
            try {
                // The await throws when the sign-in task failed. The catch clears the helper but
                // leaves the account info as it was.
                val accountInfo = GoogleSignIn.getSignedInAccountFromIntent(intent).await()
                signedIn(accountInfo)
            } catch (e: Exception) {
                CrashLogger.logError("GoDrPr", e)
                driveService = null
            }
        }

        // Yields null when there is no Drive connection or no backup info.
        private suspend fun loadLastBackupInfo(): Unit? = withContext(Dispatchers.IO) {
            try {
                // This yields null when there is no helper or when fetchBackupInfo returns null,
                // and the summary is then left unchanged.
                val backupInfo = driveService?.fetchBackupInfo() ?: return@withContext null
                val local =
                    backupInfo.date.toDateTime(
                        DateTimeZone.forTimeZone(TimeZone.getDefault())
                    )
                // The time is shown in the device's default zone with US month names. The size is
                // bytes divided by 1024 at scale 2, rounded half up: 1536 gives "1.50 KB" and 1000
                // gives "0.98 KB".
                val summary =
                    "${DateTimeFormat.forPattern("MMM d, yyyy 'at' HH:mm")
                        .withLocale(Locale.US)
                        .print(
                            local
                        )} (${BigDecimal.valueOf(backupInfo.size).divide(
                        BigDecimal.valueOf(1024),
                        2,
                        RoundingMode.HALF_UP
                    )} KB)"
                // The copy keeps the sign-in flag and email and replaces only the summary.
                accountInfoState.emit(accountInfoState.value.copy(lastBackupSummary = summary))
            } catch (e: Exception) {
                CrashLogger.logError("GoDrPr", e)
            }
        }

        fun backup() = viewModelScope.launch(Dispatchers.IO) {
            driveService?.let { service ->
                signedInState.emit(true)
                messageChannel.emit(context.getString(R.string.gd_backup_start))
                try {
                    service.backup(getApplication<Application>())
                    messageChannel.emit(context.getString(R.string.gd_backup_success))
                } catch (e: Exception) {
                    CrashLogger.logError("GoDrPr", e)
                    messageChannel.emit(context.getString(R.string.gd_backup_failure))
                } finally {
                    signedInState.emit(false)
                }
                // The summary is reloaded whatever the outcome, so a failed backup still shows the
                // last backup found on Drive.
                loadLastBackupInfo()
                // loadLastBackupInfo can return null, and as the lambda's result that null would
                // trigger the elvis and wrongly emit gd_error. Ending with Unit limits the error
                // message to the case where driveService is null.
                Unit
            } ?: messageChannel.emit(context.getString(R.string.gd_error))
        }

        fun restore() = viewModelScope.launch(Dispatchers.IO) {
            driveService?.let { service ->
                signedInState.emit(true)
                messageChannel.emit(context.getString(R.string.gd_restore_start))
                try {
                    // This is the same busy and message sequence as backup, but the last-backup
                    // summary is not refreshed afterwards.
                    service.restore(context)
                    messageChannel.emit(context.getString(R.string.gd_restore_success))
                } catch (e: Exception) {
                    CrashLogger.logError("GoDrPr", e)
                    messageChannel.emit(context.getString(R.string.gd_restore_failure))
                } finally {
                    signedInState.emit(false)
                }
            } ?: messageChannel.emit(context.getString(R.string.gd_error))
        }

        fun signOut() {
            val signInClient = GoogleSignInHelper.getSignInClient(context)
            // The returned task is not awaited, so the local state is reset at once, whether or
            // not the client sign-out has finished.
            signInClient.signOut()
            driveService = null
            accountInfoState.value = GoogleAccountInfo()
        }
    }

    /**
     * The launcher is registered as a property initializer, before the fragment is created, as the
     * Activity Result API requires. A cancelled result is ignored, so the user stays signed out
     * after the signOut in onPreferenceTreeClick.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { it -> model.explicitSignIn(it) }
        }
    }

    /**
     * The model is scoped to the fragment and outlives configuration changes, so silent sign-in
     * runs once for each model instance, not once for each view.
     */
    private val model: Model by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection is cancelled on stop and restarted on start, so UI updates never touch a
            // stopped view.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    model.messageFlow.collect {
                        Snackbar.make(requireView(), it, Snackbar.LENGTH_LONG).show()
                    }
                }
                launch {
                    model.signedInFlow.collect {
                        preferenceScreen.isEnabled = !it
                    }
                }
                launch {
                    model.accountInfoFlow.collect {
                        applyAccountInfo(it)
                    }
                }
            }
        }
    }

    override fun onPause() {
        // The listener is registered only while the fragment is resumed. Preference changes made
        // elsewhere while it is paused do not reschedule the worker.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // rootKey is ignored, so the whole XML hierarchy is always loaded.
        setPreferencesFromResource(R.xml.google_drive_preferences, null)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key ?: return super.onPreferenceTreeClick(preference)
        when (key) {
            "pref_google_drive_account" -> {
                // Signing out first means every tap on the account row starts a fresh account
                // choice, even when the user is already signed in.
                model.signOut()
                val signInClient = GoogleSignInHelper.getSignInClient(requireActivity())
                signInLauncher.launch(signInClient.signInIntent)
            }
            "pref_google_drive_backup" -> {
                model.backup()
            }
            "pref_google_drive_restore" -> {
                model.restore()
            }
            else -> return super.onPreferenceTreeClick(preference)
        }
        // Returning true marks the three handled keys as consumed. Any other key, or a null key,
        // goes to the superclass.
        return true
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?,
    ) {
        when (key) {
            "pref_google_drive_backup_option" -> {
                // Rescheduling is skipped when the fragment is no longer attached and context is
                // null.
                context?.let {
                    GoogleDriveBackupWorker.schedule(it)
                }
            }
        }
    }

    /**
     * The email and the backup summary are shown only when signed in. When signed out, both rows
     * fall back to fixed strings.
     */
    private fun applyAccountInfo(accountInfo: GoogleAccountInfo) {
        with(accountInfo) {
            if (isSignedIn) {
                findPreference<Preference>("pref_google_drive_account")?.summary = email
                findPreference<Preference>("pref_google_drive_last_backup")?.summary =
                    lastBackupSummary.ifBlank { requireContext().getString(R.string.no_backup) }
            } else {
                findPreference<Preference>("pref_google_drive_last_backup")?.setSummary(R.string.no_backup)
                findPreference<Preference>("pref_google_drive_account")?.setSummary(R.string.gd_sign_in_summary)
            }
        }
    }
}
