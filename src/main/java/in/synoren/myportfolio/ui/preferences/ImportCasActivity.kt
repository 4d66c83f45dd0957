/*
 * Lets the user pick a CAS PDF, enter its password and choose a target portfolio, checks that the
 * PDF opens, then either returns those choices to the caller or queues the import. CasModel keeps
 * the URI, password and profile UUID in SavedStateHandle. Setting the URI clears the validated
 * flag and reads the file's display name and size. The validate menu item opens the PDF off the
 * main thread and posts the result, which handleValidation observes. Messages from the model reach
 * the Snackbar through LocalBroadcasts, but only between onStart and onStop.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import `in`.synoren.myportfolio.service.BackupRestoreWorker
import app.crypto.WrongPasswordException
import app.license.LocalBroadcasts
import app.format.context
import app.format.getLong
import app.format.getString as getString2
import app.pdf.CasDocument
import app.portfolio.ChangeObserver
import app.portfolio.DbChange
import app.portfolio.getDatabase
import app.resources.KeyedLiveData
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity
import app.resources.Strings
import app.tasks.TaskStarter
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity runs in two modes: started through ImportCasContract with no intent data, where it
 * returns a result, or started with a document URI as intent data, where it queues the import
 * itself.
 */
class ImportCasActivity : MyActivity() {
    /**
     * onActivityResult checks this code to recognise the file picker's result.
     */
    private val requestCode = 101
    private val viewModel: CasModel by viewModels()
    private lateinit var profileAdapter: ArrayAdapter<String>

    /**
     * An id of -1 marks the "Create new" entry; the uuid is what gets sent with the import.
     */
    class ProfileEntry(val id: Long, val uuid: String, val name: String)

    class CasModel(
        application: Application,
        state: SavedStateHandle
    ) : AndroidViewModel(application) {

        private val savedState = state

        companion object {
            private const val STATE_URI = "import_cas_activity.uri"
            private const val STATE_PASSWORD = "import_cas_activity.password"
            private const val STATE_PROFILE_UUID = "import_cas_activity.profile_uuid"
            private const val STATE_FILE_NAME = "import_cas_activity.file_name"
            private const val STATE_VALIDATED = "import_cas_activity.validated"
            private const val MAX_FILE_SIZE: Long = 5 * 1024 * 1024 // 5 MB
        }

        // Not kept in saved state; onCreate sets it to true only when the intent carries data.
        var replaceExisting = false

        // Each load puts a "Create new" entry first with a freshly generated UUID, so the list is
        // never empty. A reload after a database change therefore gives that entry a new UUID, and
        // updateProfileSpinner falls back to it when the stored UUID no longer matches.
        val profiles = KeyedLiveData<Context, List<ProfileEntry>>(viewModelScope) {
            val list = mutableListOf<ProfileEntry>()
            it.getDatabase()
                .portfolios.queryPortfolioNames().use { cursor ->
                    val columnIdIdx = cursor.getColumnIndexOrThrow("po_id")
                    val columnUuidIdx = cursor.getColumnIndexOrThrow("po_uuid")
                    val columnNameIdx = cursor.getColumnIndexOrThrow("po_name")

                    val uuid = UUID.randomUUID().toString()
                        list.add(ProfileEntry(-1L, uuid, "Create new"))

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(columnIdIdx)
                        val uuid = cursor.getString(columnUuidIdx)
                        val name = cursor.getString(columnNameIdx)
                        list.add(ProfileEntry(id, uuid, name))
                    }
                }
            list
        }

        // The setter saves the value, clears validation and starts a new name and size lookup;
        // postValue is used so the flag can be cleared from any thread.
        var uri: Uri? = state.get<Uri>(STATE_URI)
            set(value) {
                field = value
                savedState[STATE_URI] = value
                validated.postValue(false)
                updateUriInfo()
            }
        // The TextWatcher calls this on every keystroke, so any edit clears an earlier validation.
        var password = state.get<String>(STATE_PASSWORD) ?: ""
            set(value) {
                field = value
                savedState[STATE_PASSWORD] = value
                validated.postValue(false)
            }
        // Changing the profile does not clear validation, because the profile has no effect on
        // whether the PDF opens.
        var profileUuid = state.get<String>(STATE_PROFILE_UUID) ?: ""
            set(value) {
                field = value
                savedState[STATE_PROFILE_UUID] = value
            }
        val fileName = state.getLiveData(STATE_FILE_NAME, "")
        val validated = state.getLiveData(STATE_VALIDATED, false)

        // Reloads the profile list on database changes; onCleared unregisters it.
        private val profileWatcher = ChangeObserver(application, ::refreshProfiles)

        init {
            profiles.load(application)
            TaskStarter.start(application)
        }

        private fun refreshProfiles(it: DbChange) {
            profiles.load(getApplication())
        }

        // The query runs on the IO dispatcher and the result is applied back on the main thread. A
        // null URI or a null cursor leaves the name empty and the size 0, which hides the file
        // name view. A cursor with no rows gives "Unknown".
        private fun updateUriInfo() = viewModelScope.launch {
            var name = ""
            var size: Long = 0
            uri?.let { uri ->
                withContext (Dispatchers.IO) {
                    context.contentResolver
                        .query(uri, null, null, null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                name = cursor.getString2(OpenableColumns.DISPLAY_NAME)
                                size = cursor.getLong(OpenableColumns.SIZE)
                            } else {
                                name = "Unknown"
                                size = 0
                            }
                        }
                }
            }
            // Example: a 6 MB file reports 6291456 bytes, which is more than 5242880. The model
            // sends a message and sets uri to null, and that setter runs this method again,
            // clearing fileName.
            if (size > MAX_FILE_SIZE) {
                LocalBroadcasts.sendMessage(getApplication<Application>(), "File size cannot be greater than 5 MB.")
                uri = null
            } else {
                fileName.value = name
            }
        }

        override fun onCleared() {
            super.onCleared()
            profileWatcher.unregister()
        }

        // Does nothing when no URI is set; otherwise passes the current password, profile and
        // replace flag to the worker.
        fun importBackup() {
            uri?.let {
                BackupRestoreWorker.enqueueImport(
                    getApplication(),
                    it,
                    password,
                    profileUuid,
                    replaceExisting
                )
            }
        }

        // The message starts with the reason for failure and is emptied only when the document
        // opens. If openInputStream returns null, the ?.let is skipped and "Could not read" stays.
        // An IOException keeps that message too. Exceptions of any other type are not caught here.
        fun validate() = viewModelScope.launch(Dispatchers.IO) {
            var message = "Please select a file."
            uri?.let { uri ->
                message = "Could not read from selected file."
                try {
                    context.contentResolver
                        .openInputStream(uri)?.use { stream ->
                            CasDocument.open(stream, password).close()
                        }?.let { message = "" }
                } catch (e: WrongPasswordException) {
                    message = "Password is incorrect."
                } catch (e: IOException) {
                    //Ignored
                }
            }

            // An empty message means the document opened with this password.
            if (message.isNotEmpty()) {
                LocalBroadcasts.sendMessage(getApplication<Application>(), message)
                validated.postValue(false)
            } else {
                validated.postValue(true)
            }
        }
    }

    /**
     * Receives the messages the model sends through LocalBroadcasts.sendMessage.
     */
    private val importCallback = LocalBroadcasts.MessageReceiver { showMessage(it) }

    /**
     * The input string is not used. The result is the returned intent's extras, or an empty Bundle
     * when the picker was cancelled or returned no data.
     */
    class ImportCasContract : ActivityResultContract<String, Bundle>() {
        override fun createIntent(context: Context, input: String) =
            Intent(context, ImportCasActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Bundle {
            return intent?.extras ?: Bundle()
        }
    }

    private fun showMessage(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Import is refused while the backup/restore worker still has active work.
        if (!BackupRestoreWorker.hasNoActiveWork(this)) {
            Toast.makeText(
                this, getString(Strings.importUnavailable), Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        setContentView(Layouts.importCasActivity)
        findViewById<MaterialToolbar>(Ids.toolbar).also {
            it.setNavigationOnClickListener(this@ImportCasActivity::closeOnNavigate)
            it.setOnMenuItemClickListener (this@ImportCasActivity::onMenuItemSelected) }
        val messageView = findViewById<TextView>(Ids.infoText).apply {
            movementMethod = LinkMovementMethod()
        }
        val fileNameView = findViewById<TextView>(Ids.fileNameText)
        val openFileButton = findViewById<View>(Ids.selectFileButton).apply {
            setOnClickListener(this@ImportCasActivity::openFilePicker)
        }
        val passwordView = findViewById<EditText>(Ids.passwordEdit).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    viewModel.password = s.toString()
                }
            })
        }

        profileAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            mutableListOf<String>() // Must be mutable, entries are added and cleared later
        )
        val profileSpinner = findViewById<AutoCompleteTextView>(Ids.profileSelect).apply {
            setAdapter(profileAdapter)
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onProfileSelected(parent, view, position, id)
            }
        }

        // Restoring the text fires the TextWatcher, which writes the password back and clears
        // validation again.
        passwordView.setText(viewModel.password)

        // No intent data means the caller expects a result; with data, the file is already known,
        // so the picker button and info text are hidden.
        val data = intent.data
        if (data == null) {
            findViewById<ConstraintLayout>(Ids.rootLayout).also {
                it.isFocusable = true
                it.isFocusableInTouchMode = true
            }
        } else {
            viewModel.replaceExisting = true
            // The URI is set only if saved state has none, so recreating the activity does not
            // reset validation or repeat the lookup.
            if (viewModel.uri == null)
                viewModel.uri = data

            messageView.visibility = View.GONE
            openFileButton.visibility = View.GONE
        }

        viewModel.profiles.observe(this) {
            updateProfileSpinner(profileSpinner, it)
        }
        viewModel.fileName.observe(this) {
            updateStatusText(fileNameView, it)
        }
        viewModel.validated.observe(this) {
            // The original intent data, captured here, decides in handleValidation whether to
            // return a result or to import.
            handleValidation(data, it)
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcasts.register(this, importCallback)
    }

    override fun onStop() {
        LocalBroadcasts.unregister(this, importCallback)
        super.onStop()
    }

    private fun closeOnNavigate(view: View) {
        finish()
    }

    /**
     * An empty name, from no selection or a rejected file, hides the view.
     */
    private fun updateStatusText(fileNameView: TextView, fileName: String) {
        if (fileName.isEmpty()) {
            fileNameView.visibility = View.GONE
        } else {
            fileNameView.visibility = View.VISIBLE
            fileNameView.text = if (fileName.isNotEmpty()) getString(Strings.selectedFile, fileName) else fileName
        }
    }

    /**
     * Acts only on true. In result mode it sets RESULT_OK with the URI, password and profile UUID;
     * if the URI is null, no result is set. In intent mode it queues the import. The activity
     * finishes in both cases.
     */
    private fun handleValidation(initalUri: Uri?, validated: Boolean) {
        if (validated) {
            if (initalUri == null) {
                viewModel.uri?.let { uri ->
                    val data = Intent()
                    data.putExtra(KEY_ICA_URI, uri)
                    data.putExtra(KEY_ICA_PASSWORD, viewModel.password)
                    data.putExtra(KEY_ICA_PROFILE, viewModel.profileUuid)
                    setResult(RESULT_OK, data)
                }
            } else {
                viewModel.importBackup()
            }
            finish()
        }
    }

    /**
     * Returns true only for the validate item, which tells the toolbar the click was handled.
     */
    private fun onMenuItemSelected(item: MenuItem) =
        when (item.itemId) {
            Ids.validateItem -> {
                viewModel.validate()
                true
            }
            else -> false
        }

    /**
     * Shows openable PDF documents only; the chosen URI comes back through onActivityResult.
     */
    private fun openFilePicker(view: View) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME_PDF)

        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    /**
     * Example: the adapter shows ["Create new", "Main", "Main"] and position 2 is picked. The name
     * is "Main" and nth is 1, because one "Main" comes before it. Of the two matching profiles,
     * the second one's UUID is stored. Positions outside the adapter's range are ignored.
     */
    private fun onProfileSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val profiles = viewModel.profiles.value
        // The position indexes the possibly filtered adapter list; map it back to the full list.
        if (profiles != null && position >= 0 && position < profileAdapter.count) {
            val name = profileAdapter.getItem(position)
            val nth = (0 until position).count { profileAdapter.getItem(it) == name }
            val matches = profiles.filter { it.name == name }
            if (nth < matches.size) {
                viewModel.profileUuid = matches[nth].uuid
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled pick leaves the URI unchanged. An OK result with no data sets it to null.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            viewModel.uri = intent?.data
        }
    }

    /**
     * Notifying is turned off while the items are added, so the list refreshes once;
     * notifyDataSetChanged turns notify-on-change back on.
     */
    private fun updateProfileSpinner(profileSpinner: AutoCompleteTextView, profiles: List<ProfileEntry>) {
        profileAdapter.clear()
        profileAdapter.setNotifyOnChange(false)
        profiles.forEach {
            profileAdapter.add(it.name)
        }
        profileAdapter.notifyDataSetChanged()

        // If no entry matches, as on first launch or after "Create new" got a new UUID, the first
        // entry is selected and its UUID stored; index 0 always exists.
        val index = profiles.indexOfFirst { it.uuid.compareTo(viewModel.profileUuid) == 0 }
        val text = if (index == -1) {
            viewModel.profileUuid = profiles[0].uuid
            profiles[0].name
        } else {
            profiles[index].name
        }

        // Passing false sets the text without filtering the dropdown.
        profileSpinner.setText(text, false)
    }

    /**
     * Keys for the extras that handleValidation puts on the result intent.
     */
    companion object {
        private const val KEY_ICA_URI = "ica.uri"
        private const val KEY_ICA_PASSWORD = "ica.password"
        private const val KEY_ICA_PROFILE = "ica.profile"
        private const val MIME_PDF = "application/pdf"
    }
}
