/*
 * Shows a dialog for a DateRangePickerState: the explicit-Composer overload works out which
 * arguments changed, then hands onDismiss, the dialog properties and a c_2.e lambda that runs
 * DateRangePickerDialogBody to b_2.a. The short overload passes defaults 8, so properties becomes
 * j_2(false, false, false, 3, null); the scope from endRestartGroup, if any, re-runs the long
 * overload.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.ui.common

import androidx.compose.material3.DateRangePickerState
import androidx.compose.runtime.Composer
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.b_2
import androidx.compose.ui.window.j_2
import e0.S0_2
import m0.c_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

fun DateRangePickerDialog(
    state: DateRangePickerState,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    properties: DialogProperties?,
    composer: Composer,
    changed: Int,
    defaults: Int
) {
    var dirty = changed
    val restartComposer = composer.startRestartGroup(1004952892)
    // Work out which parameters changed since the last composition
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        // The composer is asked only when the caller set neither state bit: 4 means state differs,
        // 2 means equal; the other parameters use 32/16, 256/128 and 2048/1024 the same way.
        dirty = (if (restartComposer.changed(state)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or if (restartComposer.changedInstance(onDismiss)) 32 else 16
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x180) == 0) {
        dirty = dirty or if (restartComposer.changedInstance(onDone)) 256 else 128
    }
    val propertiesDefault = defaults and 8
    var dialogProperties = properties
    if (propertiesDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or if (restartComposer.changed(properties)) 2048 else 1024
    }
    // 1170 is 2 + 16 + 128 + 1024, so the masked value matches only when every parameter is equal
    // or defaulted and bit 0 is clear; if state differs, 4 replaces 2, the masked value is 1168
    // and the body runs.
    if ((dirty and 0x493) == 1170 && restartComposer.skipping) {
        restartComposer.skipToGroupEnd()
    } else {
        // The default is built only when the body runs, so a skipped pass keeps properties as it
        // was passed.
        if (propertiesDefault != 0) {
            dialogProperties = j_2(false, false, false, 3, null)
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1004952892, dirty, -1,
                "com.example.myportfolio.ui.common.DateRangePickerDialog (DateRangePickerDialog.kt:33)"
            )
        }
        // The flags move the onDismiss pair and the properties pair into b_2.a's slots: 16 shr 3
        // gives 2 and 1024 shr 6 gives 16, while 0x180 is fixed for the lambda.
        b_2.a(
            onDismiss,
            dialogProperties,
            c_2.e(
                1019056531,
                true,
                { dialogComposer: Composer, dialogChanged: Int ->
                    DateRangePickerDialogBody(state, onDismiss, onDone, dialogComposer, dialogChanged)
                },
                restartComposer,
                54
            ) as (Composer, Int) -> Unit,
            restartComposer,
            (dirty shr 3 and 0xe) or 0x180 or (dirty shr 6 and 0x70),
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    val scope = restartComposer.endRestartGroup()
    if (scope != null) {
        val currentProperties = dialogProperties
        // The same defaults are passed back, so a defaulted properties is rebuilt from j_2 rather
        // than taken from currentProperties.
        scope.updateScope { nextComposer: Composer, _: Int ->
            DateRangePickerDialog(
                state, onDismiss, onDone, currentProperties, nextComposer, S0_2.a(changed or 1), defaults
            )
        }
    }
}

/**
 * The call as source code writes it: hands on to the compiled form above with the default dialog
 * properties.
 */
@Composable
fun DateRangePickerDialog(state: DateRangePickerState, onDismiss: () -> Unit, onDone: () -> Unit) {
    DateRangePickerDialog(state, onDismiss, onDone, null, currentComposer, 0, 8)
}
