/*
 * Draws a modal bottom sheet with three text fields whose raw text survives recreation. Each
 * recomposition parses the text again, and the parsed values both mark the date field as an error
 * and enable OK. OK passes the parsed values to onAdjust. Cancel and dismissing the sheet call
 * onDismissRequest.
 */
package app.stocks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.format.formatDashDate
import app.format.parseLocalDateOrNull
import app.format.today
import `in`.synoren.myportfolio.R

/**
 * Asks for the date of a split and the face values before and after it, and hands them on as a
 * [StockSplitAdjustment]. OK stays disabled until the date parses and both face values are whole
 * numbers above zero.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdjustStockForSplitBottomSheet(
    sheetState: SheetState,
    profileId: Long,
    stockId: Long,
    stockName: String,
    onDismissRequest: () -> Unit,
    onAdjust: (StockSplitAdjustment) -> Unit,
) {
    // The date field starts as today's date formatted by formatDashDate. All three fields hold raw
    // text, which rememberSaveable keeps across configuration changes.
    var date by rememberSaveable { mutableStateOf(today().formatDashDate()) }
    var oldFaceValue by rememberSaveable { mutableStateOf("") }
    var newFaceValue by rememberSaveable { mutableStateOf("") }
    val parsedDate = date.parseLocalDateOrNull()
    // toIntOrNull gives null for empty, non-numeric or out-of-range text, and takeIf drops zero
    // and negatives. So "10" gives 10, while "", "0", "-2" and "1.5" give null.
    val oldValue = oldFaceValue.toIntOrNull()?.takeIf { it > 0 }
    val newValue = newFaceValue.toIntOrNull()?.takeIf { it > 0 }
    ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.adjust_for_split_title, stockName), style = MaterialTheme.typography.titleMedium)
            // Only the date field shows an error state. A bad face value shows only as a disabled
            // OK.
            OutlinedTextField(value = date, onValueChange = { date = it }, singleLine = true,
                label = { Text(stringResource(R.string.split_date)) }, isError = parsedDate == null)
            // The number keyboard is just a hint, so pasted non-digits still reach the text and
            // are rejected by toIntOrNull.
            OutlinedTextField(value = oldFaceValue, onValueChange = { oldFaceValue = it }, singleLine = true,
                label = { Text(stringResource(R.string.old_face_value)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(value = newFaceValue, onValueChange = { newFaceValue = it }, singleLine = true,
                label = { Text(stringResource(R.string.new_face_value)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel uses the same callback as dismissing the sheet by swipe or outside tap.
                TextButton(onClick = onDismissRequest) { Text(stringResource(android.R.string.cancel)) }
                // The !! assertions cannot fail, because the button is enabled only when all three
                // parsed values are non-null. For example, old "10" and new "2" yield
                // StockSplitAdjustment(profileId, stockId, date, 10, 2).
                TextButton(
                    onClick = { onAdjust(StockSplitAdjustment(profileId, stockId, parsedDate!!, oldValue!!, newValue!!)) },
                    enabled = parsedDate != null && oldValue != null && newValue != null,
                ) { Text(stringResource(android.R.string.ok)) }
            }
        }
    }
}
