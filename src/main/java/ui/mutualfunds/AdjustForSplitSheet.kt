/*
 * Holds the split form's inputs as saveable text, so they survive recreation of the screen, and
 * re-derives the parsed date and face values on every recomposition instead of storing them. The
 * date can be typed or chosen in a date picker dialog shown over the sheet while showDatePicker is
 * true; field and picker exchange the date as milliseconds at UTC midnight. Adjust is enabled only
 * when all three derived values are non-null. That is the condition its click handler depends on
 * when it builds MfAdjustForSplitValues with non-null assertions.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.format.formatDashDate
import app.format.parseLocalDateOrNull
import app.format.today
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * The scheme's split form: the date of the split (typed, or picked through the edit icon) and the
 * face values before and after it, handed on as [MfAdjustForSplitValues]. Adjust stays disabled
 * until the date parses and both face values are whole numbers above zero.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdjustForSplitSheet(
    sheetState: SheetState,
    profileId: Long,
    schemeId: Long,
    schemeName: String,
    onDismissRequest: () -> Unit,
    onAdjust: (MfAdjustForSplitValues) -> Unit,
) {
    // Kept as the typed text rather than a date, so a half-typed date stays editable and is only
    // flagged through isError.
    var date by rememberSaveable { mutableStateOf(today().formatDashDate()) }
    var oldFaceValue by rememberSaveable { mutableStateOf("") }
    var newFaceValue by rememberSaveable { mutableStateOf("") }
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    val parsedDate = date.parseLocalDateOrNull()
    // A face value must parse as an Int and be above zero. Blank, "0", "-2", "1.5" or a number
    // past the Int range all give null, which keeps Adjust disabled.
    val oldValue = oldFaceValue.toIntOrNull()?.takeIf { it > 0 }
    val newValue = newFaceValue.toIntOrNull()?.takeIf { it > 0 }
    if (showDatePicker) {
        // This state is created inside the if, so it is made anew each time the picker opens and
        // starts from the field's current text. A date that doesn't parse leaves the picker with
        // no selection.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = parsedDate?.toDateTimeAtStartOfDay(DateTimeZone.UTC)?.millis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { date = LocalDate(it, DateTimeZone.UTC).formatDashDate() }
                    showDatePicker = false
                }, content = AdjustMfForSplitComposables.okButtonLambda)
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }, content = AdjustMfForSplitComposables.cancelButtonLambda)
            },
        ) {
            DatePicker(pickerState)
        }
    }
    ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState) {
        TopAppBar(
            title = AdjustMfForSplitComposables.screenTitleText,
            navigationIcon = {
                IconButton(onClick = onDismissRequest, content = AdjustMfForSplitComposables.filledArrowBackIcon)
            },
        )
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(schemeName, style = MaterialTheme.typography.titleMedium)
            // The field turns red while its text doesn't parse, but typing is never blocked; the
            // same parse result also gates Adjust.
            OutlinedTextField(value = date, onValueChange = { date = it }, singleLine = true,
                label = AdjustMfForSplitComposables.sectionLabelText, isError = parsedDate == null,
                trailingIcon = {
                    IconButton(onClick = { showDatePicker = true }, content = AdjustMfForSplitComposables.roundedEditIcon)
                })
            OutlinedTextField(value = oldFaceValue, onValueChange = { oldFaceValue = it }, singleLine = true,
                label = AdjustMfForSplitComposables.fieldLabelText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(value = newFaceValue, onValueChange = { newFaceValue = it }, singleLine = true,
                label = AdjustMfForSplitComposables.detailLabelText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismissRequest, content = AdjustMfForSplitComposables.cancelButtonLambda)
                // The assertions in onClick depend on enabled below, which is computed from the
                // same parsedDate, oldValue and newValue of this composition; the button can be
                // pressed only when all three are non-null.
                TextButton(
                    onClick = { onAdjust(MfAdjustForSplitValues(profileId, schemeId, parsedDate!!, oldValue!!, newValue!!)) },
                    enabled = parsedDate != null && oldValue != null && newValue != null,
                ) { AdjustMfForSplitComposables.actionLabelText() }
            }
        }
    }
}
