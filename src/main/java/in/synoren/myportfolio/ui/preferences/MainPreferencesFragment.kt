/*
 * Shows the app's main settings screen and turns taps on its entries into backup, restore, CSV
 * import and export, and CAS import work. A click either starts a system document picker or
 * another activity under a numeric request code, whose result onActivityResult sends to the
 * matching Model method, or, when no picker can handle the intent, writes straight to a file in
 * the backup directory. Model runs each job in viewModelScope behind its own AtomicBoolean, so a
 * repeat request of the same kind is dropped while one is running, and it reports progress and
 * outcome through LocalBroadcasts. The restore and export dialogs are kept in fields so that
 * onSaveInstanceState can record them and onViewCreated can show them again. Preference changes
 * are only heard between onResume and onPause, and any change sets a flag so BackupManager is told
 * once when the screen pauses.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.format.now
import app.format.enableScreenshots
import app.format.getApplicationContext
import app.format.isDailyNotificationEnabled
import app.format.isScreenLockEnabled
import app.license.LocalBroadcasts
import app.portfolio.getDatabase
import app.ui.composables.SubscriptionsModel
import backup.csv.Csv
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.getBackupDirectory
import `in`.synoren.myportfolio.backup.v2.getMimeTypes
import `in`.synoren.myportfolio.backup.v2.listBackupFiles
import `in`.synoren.myportfolio.backup.v2.readBackup
import `in`.synoren.myportfolio.backup.v2.saveBackup
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.service.BackupRestoreWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as the preference screen and also as its own SharedPreferences listener, registered in
 * onResume and removed in onPause.
 */
class MainPreferencesFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the long-running persistence jobs so they are tied to the ViewModel's lifetime rather
     * than to a single fragment view. Every job except importMfCas follows the same steps: claim
     * its flag, broadcast a start message, run the work, broadcast a success or failure message,
     * then release the flag.
     */
    class Model(application: Application) : AndroidViewModel(application) {
        /**
         * One flag per job kind, so a backup and a CSV export may run at the same time, but two
         * backups may not.
         */
        private val backupInProgress = AtomicBoolean(false)
        private val restoreInProgress = AtomicBoolean(false)
        private val importInProgress = AtomicBoolean(false)
        private val mfExportInProgress = AtomicBoolean(false)
        private val stExportInProgress = AtomicBoolean(false)
        private val ppfExportInProgress = AtomicBoolean(false)
        private val depositsExportInProgress = AtomicBoolean(false)

        /**
         * Exports the database into a backup object and saves it to fileUri, which is either a
         * document URI from the picker or a file URI in the backup directory. The returned Job
         * lets callers wait for or cancel it.
         */
        fun backup(fileUri: Uri): Job {
            return viewModelScope.launch {
                // compareAndSet only succeeds for the first caller. For example, with two quick
                // backup requests the second finds true, fails, and ends silently without any
                // broadcast.
                if (!backupInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Creating backup file…")
                val backup = getApplicationContext().getDatabase().exportBackup()
                val result = backup.saveBackup(getApplicationContext(), fileUri)
                // exceptionOrNull is null exactly when saveBackup succeeded, so that case picks
                // the success text; otherwise the exception's message is put into the failure
                // text.
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "Backup file created successfully"
                    } else {
                        "Failed to create backup file: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                // Clearing the flag here, after the final broadcast, is what lets the next backup
                // request get through the guard.
                backupInProgress.set(false)
            }
        }

        /**
         * Reads the backup at fileUri and replaces the database contents through restoreBackup.
         * Both the file picker result (code 202) and a pick from the in-app restore list end up
         * here.
         */
        fun restore(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!restoreInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Restoring from backup…")
                // Reading and restoring run on the IO dispatcher. Any Exception is turned into a
                // failed Result, so the result broadcast and the flag reset below still run when
                // the file cannot be read or parsed.
                val result = withContext(Dispatchers.IO) {
                    try {
                        getApplicationContext().getDatabase().restoreBackup(Backup.readBackup(getApplicationContext(),
                                fileUri))
                        Result.success(Unit)
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "Restore completed successfully"
                    } else {
                        "Failed to restore: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                restoreInProgress.set(false)
            }
        }

        /**
         * Follows the same steps as restore, but passes the parsed data to importBackup instead of
         * restoreBackup. Request codes 207 and 208 both lead here.
         */
        fun importCsv(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!importInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Importing from CSV file…")
                val result = withContext(Dispatchers.IO) {
                    try {
                        getApplicationContext().getDatabase().importBackup(Backup.readBackup(getApplicationContext(),
                                fileUri))
                        Result.success(Unit)
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "Import completed successfully"
                    } else {
                        "Failed to import: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                importInProgress.set(false)
            }
        }

        /**
         * Has no in-progress flag of its own. The guard against overlapping imports is the
         * hasNoActiveWork check in onPreferenceTreeClick, and the work itself is queued on
         * BackupRestoreWorker rather than run in viewModelScope.
         */
        fun importMfCas(fileUri: Uri, password: String, profile: String) {
            BackupRestoreWorker.enqueueImport(
                getApplicationContext(), fileUri, password, profile, false
            )
        }

        /**
         * Writes the MF CSV to fileUri. Csv.createForMf returns a Result, so no try/catch is
         * needed here; its failure message goes into the broadcast.
         */
        fun exportMfCsv(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!mfExportInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Creating CSV file…")
                val result = Csv.createForMf(getApplicationContext(), fileUri)
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "CSV file created successfully"
                    } else {
                        "Failed to create CSV file: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                mfExportInProgress.set(false)
            }
        }

        /**
         * Same pattern as exportMfCsv, using Csv.createForStocks and its own flag, reached from
         * request code 204 or the direct-file fallback.
         */
        fun exportStCsv(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!stExportInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Creating CSV file…")
                val result = Csv.createForStocks(getApplicationContext(), fileUri)
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "CSV file created successfully"
                    } else {
                        "Failed to create CSV file: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                stExportInProgress.set(false)
            }
        }

        /**
         * Same pattern, using Csv.createForPpf and its own flag, reached from request code 205 or
         * the direct-file fallback.
         */
        fun exportPpfCsv(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!ppfExportInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Creating CSV file…")
                val result = Csv.createForPpf(getApplicationContext(), fileUri)
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "CSV file created successfully"
                    } else {
                        "Failed to create CSV file: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                ppfExportInProgress.set(false)
            }
        }

        /**
         * Same pattern, using Csv.createForDeposits and its own flag, reached from request code
         * 206 or the direct-file fallback.
         */
        fun exportDepositsCsv(fileUri: Uri): Job {
            return viewModelScope.launch {
                if (!depositsExportInProgress.compareAndSet(false, true)) {
                    // A persistence job is already in progress
                    return@launch
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), "Creating CSV file…")
                val result = Csv.createForDeposits(getApplicationContext(), fileUri)
                val resultBroadcast = result.exceptionOrNull().let {
                    if (it == null) {
                        "CSV file created successfully"
                    } else {
                        "Failed to create CSV file: ${it.message}"
                    }
                }
                LocalBroadcasts.sendMessage(getApplicationContext(), resultBroadcast)
                depositsExportInProgress.set(false)
            }
        }
    }

    /**
     * Set in onCreate. Every click and result handler below relies on it already being set.
     */
    private lateinit var model: Model
    /**
     * Non-null while the restore dialog is on screen. Every way out of that dialog sets it back to
     * null, and onSaveInstanceState saves its non-null state so the dialog can be shown again.
     */
    private var restoreDialog: Dialog? = null
    /**
     * Tracks the export dialog the same way restoreDialog tracks the restore dialog.
     */
    private var exportDialog: Dialog? = null
    /**
     * Filled by showRestoreDialog. Its indexes match the dialog's list items, which is why
     * onBackupFileSelected can use the clicked position directly.
     */
    private var backupFileNames: Array<String> = arrayOf()
    /**
     * Set by any preference change and cleared after BackupManager.dataChanged is called in
     * onPause.
     */
    private var pendingDataChanged = false
    /**
     * Obtained from the same fragment-scoped ViewModelProvider as model.
     */
    private lateinit var settingsViewModel: SubscriptionsModel

    /**
     * Called by the restore dialog's neutral button. It uses request code 202, the same code as
     * the Android P picker, so the chosen file also reaches model.restore. The first MIME type is
     * the primary type, and EXTRA_MIME_TYPES allows all the others.
     */
    private fun launchBackupDocumentPicker(dialog: DialogInterface, which: Int) {
        restoreDialog = null
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(Backup.getMimeTypes()[0])
            .putExtra(Intent.EXTRA_MIME_TYPES, Backup.getMimeTypes())
        startActivityForResult(intent, 202)
    }

    private fun onRestoreDialogDismissed(dialog: DialogInterface) {
        restoreDialog = null
    }

    private fun onNoBackupConfirmed(dialog: DialogInterface, which: Int) {
        restoreDialog = null
    }

    /**
     * The position "which" indexes into backupFileNames. For example, tapping the third listed
     * file restores from the backup directory's entry at index 2.
     */
    private fun onBackupFileSelected(dialog: DialogInterface, which: Int) {
        restoreDialog?.dismiss()
        restoreDialog = null
        val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), backupFileNames[which]))
        model.restore(fileUri)
    }

    /**
     * Clearing the field here keeps onSaveInstanceState from recording a dialog that has already
     * closed.
     */
    private fun onRestoreCancelled(dialog: DialogInterface, which: Int) {
        restoreDialog = null
    }

    /**
     * Receives the result of the CAS import activity. It acts only when all three "ica." extras
     * are present. A cancelled activity with no data falls back to an empty Bundle and therefore
     * does nothing. A null value inside a present key becomes Uri.EMPTY or "" before being passed
     * to importMfCas.
     */
    private val importCasLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val result = activityResult.data?.extras ?: Bundle()
        if (result.containsKey("ica.uri") &&
                result.containsKey("ica.password") &&
                result.containsKey("ica.profile")) {
            val fileUri = result.getParcelable<Uri>("ica.uri") ?: Uri.EMPTY
            val password = result.getString("ica.password") ?: ""
            val profile = result.getString("ica.profile") ?: ""
            model.importMfCas(fileUri, password, profile)
        }
    }

    /**
     * Handles the POST_NOTIFICATIONS request started from onSharedPreferenceChanged. Unchecking
     * the switch on denial writes false to the preference, so the setting matches the permission.
     * Only on grant is the background worker scheduled again.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // Show permission denial message & turn off notification setting
            findPreference<SwitchPreference>("pref_daily_notification")?.isChecked =
                    false
            view?.also {
                Snackbar.make(
                    it, "Please allow permission to show notifications",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        } else {
            context?.also { context ->
                BackgroundUpdateWorker.schedule(context)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping both ViewModels to this fragment keeps Model and its in-progress flags alive
        // across configuration changes, so a running job is not started twice after a rotation.
        model = ViewModelProvider(this).get(Model::class.java)
        settingsViewModel = ViewModelProvider(this).get(SubscriptionsModel::class.java)
    }

    override fun onPause() {
        // The listener is removed first, so nothing later in the pause path triggers
        // onSharedPreferenceChanged.
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
        // Several changes made during one visit result in a single dataChanged call here. The
        // context check avoids requireContext throwing when the fragment is detached.
        if (pendingDataChanged && context != null) {
            BackupManager.dataChanged(requireContext().packageName)
            pendingDataChanged = false
        }
    }

    override fun onResume() {
        super.onResume()
        findPreference<SwitchPreference>("pref_daily_notification")?.also {
            // The enabled state is decided outside this method; here a disabled switch only gets a
            // summary explaining why.
            if (!it.isEnabled) {
                it.summary = "Requires subscription"
            }
            // On Android 13 and later, if the permission was revoked while the switch stayed on,
            // the switch is turned off. This runs before the listener is registered below, so it
            // does not trigger a permission request in onSharedPreferenceChanged.
            if (it.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (it.context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_DENIED) {
                    it.isChecked = false
                }
            }
        }
        findPreference<Preference>("pref_allow_screenshot")?.also {
            val prefs = preferenceManager.sharedPreferences
            // Missing SharedPreferences counts as the lock being off, so the "Requires screen
            // lock" summary is shown.
            val lockEnabled = prefs != null && prefs.isScreenLockEnabled()
            if (!lockEnabled) {
                it.summary = "Requires screen lock"
            }
        }
        preferenceManager.sharedPreferences?.also {
            it.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only whether each dialog was open is saved, not its contents. Restore's file list is
        // rebuilt when the dialog is shown again.
        outState.putBoolean("restore_dialog_shown", restoreDialog != null)
        outState.putBoolean("export_csv_dialog_shown", exportDialog != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation, for example a rotation, the dialogs are shown again from the saved
        // flags, since the Dialog objects themselves are lost with the old fragment.
        savedInstanceState?.also { savedState ->
            if (savedState.getBoolean("restore_dialog_shown")) {
                showRestoreDialog()
            }
            if (savedState.getBoolean("export_csv_dialog_shown")) {
                showExportDialog()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load XML resource for main preferences
        setPreferencesFromResource(R.xml.main_preferences, null)

        // Set summary for the version preference
        findPreference<Preference>("pref_about_version")?.also {
            // The version summary is a fixed string and is not read from package info.
            it.summary = "25.0.3.r"
        }

        // Hide certain preferences based on Android version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findPreference<Preference>("pref_use_screen_lock")?.also {
                it.isVisible = false
            }
        }

        // From API 28, the multi-choice theme preference replaces the dark-theme switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Show theme preference and hide "use dark theme" preference from Android P
            findPreference<Preference>("pref_theme")?.also {
                it.isVisible = true
            }
            findPreference<Preference>("pref_use_dark_theme")?.also {
                it.isVisible = false
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Show dynamic color scheme preference from Android 12
            findPreference<Preference>("pref_dynamic_color_scheme")?.also {
                it.isVisible = true
            }
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Preferences without a key go straight to the default handling.
        if (preference.key == null) {
            return super.onPreferenceTreeClick(preference)
        }
        when (preference.key) {
            "pref_import_mf_cas" -> {
                // The CAS import activity is started only when BackupRestoreWorker has no active
                // work; otherwise a toast says an import is already running.
                if (BackupRestoreWorker.hasNoActiveWork(requireContext())) {
                    // The activity is named by a string rather than a class reference. Its result
                    // comes back through importCasLauncher, not onActivityResult.
                    importCasLauncher.launch(Intent().setClassName(requireContext(), "in.synoren.myportfolio.ui.preferences.ImportCasActivity"))
                } else {
                    Toast.makeText(context, R.string.import_in_progress_message,
                            Toast.LENGTH_SHORT).
                                    show()
                }
            }
            "pref_import_csv" -> {
                // Request code 207 and the Zerodha code 208 below are both routed to
                // model.importCsv in onActivityResult.
                val intent = Intent().setClassName(requireContext(), "in.synoren.myportfolio.importcsv.ImportCsvActivity")
                startActivityForResult(intent, 207)
            }
            "pref_import_csv_zerodha" -> {
                val intent = Intent(context, ImportStocksCsvActivity::class.java)
                startActivityForResult(intent, 208)
            }
            "pref_export_csv" -> {
                showExportDialog()
            }
            "pref_backup" -> {
                // The name is "mp-backup-", then a six-digit yyMMdd date, a dash, a six-digit
                // 24-hour HHmmss time, then ".mpb2". Locale.US keeps the formatting independent of
                // the device locale.
                val fileName = DateTimeFormat.forPattern("'mp-backup'-yyMMdd-HHmmss'.mpb2'")
                        .withLocale(Locale.US)
                        .print(now())
                val backupIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(Backup.getMimeTypes()[0])
                        .putExtra(Intent.EXTRA_TITLE, fileName)
                // A null from resolveActivity means no app on the device handles
                // ACTION_CREATE_DOCUMENT. In that case the backup is written under the same name
                // into the app's backup directory through a file URI.
                if (backupIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivityForResult(backupIntent, 201)
                } else {
                    // No document activity found, use app's internal directory
                    val message = "Creating backup file…"
                    LocalBroadcasts.sendMessage(requireContext(), message)
                    val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), fileName))
                    model.backup(fileUri)
                }
            }
            "pref_restore" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val restoreIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, Backup.getMimeTypes())
                    startActivityForResult(restoreIntent, 202)
                } else {
                    showRestoreDialog()
                }
            }
        }
        // super is called for handled keys too, so the base class's default click behaviour still
        // runs.
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Runs only while registered, that is between onResume and onPause.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        sharedPreferences ?: return
        when (key) {
            "pref_daily_notification" -> {
                // Turning daily notifications on under Android 13 or later asks for
                // POST_NOTIFICATIONS if it is still denied. notificationPermissionLauncher undoes
                // the switch if the user refuses.
                if (sharedPreferences.isDailyNotificationEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context?.also { context ->
                            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                    PackageManager.PERMISSION_DENIED) {
                                notificationPermissionLauncher.launch(
                                    Manifest.permission.POST_NOTIFICATIONS
                                )
                            }
                        }
                    }
                }
                // Scheduling runs on every change of this key, whether it was switched on or off.
                context?.also { context ->
                    BackgroundUpdateWorker.schedule(context)
                }
            }
            "pref_theme",
            "pref_dynamic_color_scheme",
            "pref_use_screen_lock",
            "pref_use_dark_theme",
            "pref_allow_screenshot" -> {
                // Each of these appearance or lock keys recreates the activity so the new setting
                // takes effect. Whenever screen lock is off, screenshots are re-enabled first.
                if (!sharedPreferences.isScreenLockEnabled()) {
                    sharedPreferences.enableScreenshots()
                }
                activity?.recreate()
            }
        }
        // Set for every key, including ones not matched above, so any change leads to a backup
        // notification on pause.
        pendingDataChanged = true
    }

    /**
     * Sends each request code to its action: 201 backup, 202 restore, 203 to 206 the four CSV
     * exports, 207 and 208 CSV import. Only RESULT_OK with a non-null data URI starts work, so
     * cancelling a picker does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns early when the fragment is no longer attached.
        context ?: return
        if (requestCode == 201) {
            // Backup file creation result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.backup(fileUri)
                }
            }
        } else if (requestCode == 202) {
            // Restore file selection result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.restore(fileUri)
                }
            }
        } else if (requestCode == 203) {
            // MF CSV file creation result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.exportMfCsv(fileUri)
                }
            }
        } else if (requestCode == 204) {
            // ST CSV file creation result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.exportStCsv(fileUri)
                }
            }
        } else if (requestCode == 205) {
            // PPF CSV file creation result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.exportPpfCsv(fileUri)
                }
            }
        } else if (requestCode == 206) {
            // Deposits CSV file creation result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.exportDepositsCsv(fileUri)
                }
            }
        } else if (requestCode == 207 || requestCode == 208) {
            // Import CSV file selection result
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { fileUri ->
                    model.importCsv(fileUri)
                }
            }
        }
    }

    private fun onExportDialogDismissed(dialog: DialogInterface) {
        exportDialog = null
    }

    /**
     * The selection index follows the item order in showExportDialog: 0 Mutual Funds, 1 Stocks, 2
     * PPF Accounts, 3 Deposits. For example, picking "PPF Accounts" gives 2, a name "mp-ppf-" plus
     * date and time plus ".csv", and request code 205, or a direct file export when no picker
     * exists.
     */
    private fun onExportChoiceSelected(dialog: DialogInterface, selection: Int) {
        when (selection) {
            0 -> {
                val fileName = DateTimeFormat.forPattern("'mp-mf'-yyMMdd-HHmmss'.csv'")
                    .withLocale(Locale.US)
                    .print(now())
                val exportIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(Csv.getMimeTypes()[0])
                    .putExtra(Intent.EXTRA_TITLE, fileName)
                // As with backups, a missing CREATE_DOCUMENT handler falls back to writing the CSV
                // into Backup.getBackupDirectory().
                if (exportIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivityForResult(exportIntent, 203)
                } else {
                    val message = "Creating CSV file…"
                    LocalBroadcasts.sendMessage(requireContext(), message)
                    val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), fileName))
                    model.exportMfCsv(fileUri)
                }
            }
            1 -> {
                val fileName = DateTimeFormat.forPattern("'mp-st'-yyMMdd-HHmmss'.csv'")
                    .withLocale(Locale.US)
                    .print(now())
                val exportIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(Csv.getMimeTypes()[0])
                    .putExtra(Intent.EXTRA_TITLE, fileName)
                if (exportIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivityForResult(exportIntent, 204)
                } else {
                    val message = "Creating CSV file…"
                    LocalBroadcasts.sendMessage(requireContext(), message)
                    val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), fileName))
                    model.exportStCsv(fileUri)
                }
            }
            2 -> {
                val fileName = DateTimeFormat.forPattern("'mp-ppf'-yyMMdd-HHmmss'.csv'")
                    .withLocale(Locale.US)
                    .print(now())
                val exportIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(Csv.getMimeTypes()[0])
                    .putExtra(Intent.EXTRA_TITLE, fileName)
                if (exportIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivityForResult(exportIntent, 205)
                } else {
                    val message = "Creating CSV file…"
                    LocalBroadcasts.sendMessage(requireContext(), message)
                    val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), fileName))
                    model.exportPpfCsv(fileUri)
                }
            }
            3 -> {
                val fileName = DateTimeFormat.forPattern("'mp-deposits'-yyMMdd-HHmmss'.csv'")
                    .withLocale(Locale.US)
                    .print(now())
                val exportIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(Csv.getMimeTypes()[0])
                    .putExtra(Intent.EXTRA_TITLE, fileName)
                if (exportIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivityForResult(exportIntent, 206)
                } else {
                    val message = "Creating CSV file…"
                    LocalBroadcasts.sendMessage(requireContext(), message)
                    val fileUri = Uri.fromFile(File(Backup.getBackupDirectory(), fileName))
                    model.exportDepositsCsv(fileUri)
                }
            }
        }
        // A list item tap also closes the dialog, so the field is cleared after any choice,
        // including an index outside 0 to 3.
        exportDialog = null
    }

    /**
     * The cancel listener covers back presses and outside taps; item choices clear the field in
     * onExportChoiceSelected.
     */
    private fun showExportDialog() {
        val exportBuilder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(resources.getString(R.string.export_csv_title))
            .setItems(
                arrayOf(
                    "Mutual Funds",
                    "Stocks",
                    "PPF Accounts",
                    "Deposits"
                )
            ) { dialog, selection ->
                onExportChoiceSelected(dialog, selection)
            }
            .setOnCancelListener { dialog ->
                onExportDialogDismissed(dialog)
            }
        val newDialog = exportBuilder.create()
        newDialog.show()
        // The dialog is stored only after show(), so a saved "shown" flag always refers to a
        // dialog that was actually displayed.
        exportDialog = newDialog
    }

    /**
     * The file list is read again each time the dialog opens, and a null listing is treated as
     * empty. With no files, the dialog shows a message and an OK button; otherwise it shows the
     * file list and a Cancel button. In both cases a neutral button opens the document picker.
     */
    private fun showRestoreDialog() {
        backupFileNames = Backup.listBackupFiles() ?: arrayOf()
        val builder = AlertDialog.Builder(activity).apply {
            if (backupFileNames.isEmpty()) {
                setMessage("No backup file found.")
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            onNoBackupConfirmed(dialog, which)
                        }
            } else {
                setTitle(getString(R.string.select_backup_file))
                        .setItems(backupFileNames) { dialog, which ->
                            onBackupFileSelected(dialog, which)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            onRestoreCancelled(dialog, which)
                        }
            }
            setNeutralButton("Use document browser") { dialog, which ->
                launchBackupDocumentPicker(dialog, which)
            }
            setOnCancelListener { dialog ->
                onRestoreDialogDismissed(dialog)
            }
        }
        val restoreDialog: AlertDialog = builder.create()
        restoreDialog.show()
        // The local val has the same name as the field, so "this." is needed to store it in the
        // field.
        this.restoreDialog = restoreDialog
    }
}
