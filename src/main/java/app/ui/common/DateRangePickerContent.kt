@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.ui.common

import D.P_2
import D.j_2
import Q0.g_2
import Z.K0_2
import Z.f0_2
import Z.p_2
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.layout.H_2
import androidx.compose.foundation.layout.k_2
import androidx.compose.material3.DateRangePickerState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import e0.L1_2

internal fun DateRangePickerContent(
    state: DateRangePickerState,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    composer: Composer,
    changed: Int
) {
    if ((changed and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                1724412142, changed, -1,
                "com.example.myportfolio.ui.common.DateRangePickerDialog.<anonymous>.<anonymous> (DateRangePickerDialog.kt:36)"
            )
        }
        val arrangement = Arrangement
        val columnArrangement = arrangement.Top
        val modifierCompanion = Modifier
        val alignment = Alignment

        // Outer column node
        val columnPolicy = k_2.a(columnArrangement, alignment.Start, composer, 6)
        val columnKeyHash = e0.k_2.a(composer, 0)
        val columnLocals = composer.currentCompositionLocalMap
        val columnModifier = androidx.compose.ui.c_2.e(composer, modifierCompanion)
        val nodeCompanion = g_2.b_5
        val columnFactory = nodeCompanion.a()
        if (composer.applier !is Applier<*>) {
            e0.k_2.c()
        }
        composer.startReusableNode()
        // A node is created from columnFactory only when composer.inserting is true; otherwise
        // composer.useNode() runs and no factory is used.
        if (composer.inserting) {
            composer.u(columnFactory)
        } else {
            composer.useNode()
        }
        val columnUpdater = L1_2.a(composer)
        L1_2.b(columnUpdater, columnPolicy, nodeCompanion.c())
        L1_2.b(columnUpdater, columnLocals, nodeCompanion.e())
        val setColumnKeyHash = nodeCompanion.b()
        // The key hash is written only when the updater reports inserting or its stored
        // rememberedValue() differs, so an unchanged hash is not rewritten.
        if (columnUpdater.inserting || columnUpdater.rememberedValue() != columnKeyHash) {
            columnUpdater.updateRememberedValue(columnKeyHash)
            columnUpdater.l(columnKeyHash, setColumnKeyHash)
        }
        L1_2.b(columnUpdater, columnModifier, nodeCompanion.d())
        val columnScope = j_2.a

        // Row holding the dismiss and done buttons
        val rowModifier = E_2.k(
            androidx.compose.foundation.layout.K_2.h(modifierCompanion, 0.0f, 1, null),
            l1.i_2.o(12.0f), 0.0f, 2, null
        )
        val rowAlignment = alignment.CenterVertically
        val rowPolicy = H_2.b(arrangement.SpaceBetween, rowAlignment, composer, 54)
        val rowKeyHash = e0.k_2.a(composer, 0)
        val rowLocals = composer.currentCompositionLocalMap
        val rowMaterializedModifier = androidx.compose.ui.c_2.e(composer, rowModifier)
        val rowFactory = nodeCompanion.a()
        if (composer.applier !is Applier<*>) {
            e0.k_2.c()
        }
        composer.startReusableNode()
        // The row follows the same create-or-useNode() rule as the column, but uses its own
        // factory.
        if (composer.inserting) {
            composer.u(rowFactory)
        } else {
            composer.useNode()
        }
        val rowUpdater = L1_2.a(composer)
        L1_2.b(rowUpdater, rowPolicy, nodeCompanion.c())
        L1_2.b(rowUpdater, rowLocals, nodeCompanion.e())
        val setRowKeyHash = nodeCompanion.b()
        // As with the column, the row's key hash is rewritten only on inserting or a mismatch.
        if (rowUpdater.inserting || rowUpdater.rememberedValue() != rowKeyHash) {
            rowUpdater.updateRememberedValue(rowKeyHash)
            rowUpdater.l(rowKeyHash, setRowKeyHash)
        }
        L1_2.b(rowUpdater, rowMaterializedModifier, nodeCompanion.d())
        val rowScope = P_2.a
        val lambdas = DateRangePickerComposables
        // Dismiss is emitted before done, so it sits first within the row.
        K0_2.a(onDismiss, null, false, null, null, lambdas.closeIcon, composer, 196608, 30)
        // Done is enabled only while state.selectedEndDateMillis is non-null.
        p_2.c(
            onDone,
            null,
            state.selectedEndDateMillis != null,
            null,
            null,
            null,
            null,
            null,
            null,
            lambdas.doneLabel,
            composer,
            805306368,
            506
        )
        // This endNode() closes the row, so f0_2.a below sits in the column beneath the buttons.
        composer.endNode()
        f0_2.a(
            state, D.h_2.a(columnScope, modifierCompanion, 1.0f, false, 2, null), null, null, null, false, null,
            composer, 0, 124
        )
        // This second endNode() closes the outer column; it must stay paired with the column's
        // startReusableNode() call.
        composer.endNode()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
