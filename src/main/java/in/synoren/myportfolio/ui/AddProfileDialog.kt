/*
 * Renders a modal dialog for naming a profile: a title, a single-line text field holding a draft
 * name, and cancel and confirm buttons. The draft lives in saveable Compose state created from the
 * incoming profile. updateName filters each edit before it reaches that state, and readName feeds
 * the value back to the field. Every exit goes through the one onDismiss callback. It receives
 * either a copy of the profile with the trimmed draft, or an empty profile.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.ui.composables.AddProfileDialogSingletons
import app.resources.Strings

/**
 * An id of -1 marks a new profile and switches both the title and the confirm label between add
 * and edit. onDismiss always fires: with the edited profile on save, or with
 * Profile.empty() on cancel or outside dismissal.
 */
@Composable
fun AddProfileDialog(profile: Profile, onDismiss: (Profile) -> Unit) {
    val titleResourceId = if (profile.id == -1L) {
        Strings.addProfileTitle
    } else {
        Strings.editProfileTitle
    }
    val title = stringResource(titleResourceId)
    // rememberSaveable keeps the draft through recomposition and configuration changes. The
    // initial value is taken from profile.name only on first composition, so passing a different
    // profile later does not reset the draft.
    val name = rememberSaveable { createNameState(profile) }

    // A back press or a tap outside goes to dismissDialog, so the caller gets Profile.empty()
    // exactly as with Cancel.
    Dialog(onDismissRequest = { dismissDialog(onDismiss) }) {
        Surface(
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation
        ) {
            // Width is clamped to 280–580 dp. IntrinsicSize.Min keeps the column only as tall as
            // its children need, with 16 dp between them.
            Column(
                modifier = Modifier
                    .sizeIn(minWidth = 280.dp, maxWidth = 580.dp)
                    .height(IntrinsicSize.Min)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row {
                    Text(
                        title,
                        color = AlertDialogDefaults.titleContentColor,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                // Edits pass through updateName. A refused keystroke leaves the state unchanged,
                // so the field keeps showing the old text.
                OutlinedTextField(
                    value = readName(name),
                    onValueChange = { updateName(name, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = AddProfileDialogSingletons.lambda1,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton({ dismissDialog(onDismiss) }, content = AddProfileDialogSingletons.lambda2)
                    Spacer(Modifier.width(24.dp))
                    // Confirm hands back a copy of the profile, so its id and other fields carry
                    // over and only the name changes.
                    TextButton({ saveProfile(onDismiss, profile, name) }) {
                        Text(
                            stringResource(
                                if (profile.id == -1L) {
                                    Strings.addProfileAction
                                } else {
                                    Strings.editProfileAction
                                }
                            )
                        )
                    }
                }
            }
        }
    }
}

private fun createNameState(profile: Profile) = mutableStateOf(profile.name)

private fun dismissDialog(onDismiss: (Profile) -> Unit) {
    onDismiss(Profile.empty())
}

private fun readName(name: MutableState<String>) = name.value

/**
 * Trims only the ends of the draft before copying, so "  Gold Fund " becomes "Gold Fund".
 */
private fun saveProfile(
    onDismiss: (Profile) -> Unit,
    profile: Profile,
    name: MutableState<String>
) = onDismiss(profile.copy(name = readName(name).trim()))

private fun writeName(name: MutableState<String>, newValue: String) {
    name.value = newValue
}

// Accepts input up to 25 characters; shortening an over-long name is always allowed
private fun updateName(name: MutableState<String>, newValue: String) {
    // With a 24-character draft, typing one more gives 25 and is kept, but a 26th is dropped.
    // Pasting 30 characters into a 10-character draft is rejected whole rather than cut. If the
    // starting name already has 30 characters, deleting one to reach 29 passes the second test.
    if (newValue.length <= 25 || newValue.length < readName(name).length) {
        writeName(name, newValue)
    }
}
