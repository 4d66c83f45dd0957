@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.ui.common

import D.P_2
import D.j_2
import Q0.g_2
import Z.K0_2
import Z.f0_2
import Z.p_2
import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.layout.H_2
import androidx.compose.foundation.layout.d_2
import androidx.compose.foundation.layout.k_2
import androidx.compose.material3.DateRangePickerState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import e0.L1_2
import e0.q_2
import r0.c_2

internal fun DateRangePickerContent(
    state: DateRangePickerState,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    composer: Composer,
    changed: Int
) {
    if ((changed and 3) == 2 && composer.w()) {
        composer.B()
    } else {
        if (q_2.J()) {
            q_2.S(
                1724412142, changed, -1,
                "com.example.myportfolio.ui.common.DateRangePickerDialog.<anonymous>.<anonymous> (DateRangePickerDialog.kt:36)"
            )
        }
        val arrangement = d_2.a
        val columnArrangement = arrangement.h()
        val modifierCompanion = androidx.compose.ui.d_2.a_5
        val alignment = c_2.a

        // Outer column node
        val columnPolicy = k_2.a(columnArrangement, alignment.k(), composer, 6)
        val columnKeyHash = e0.k_2.a(composer, 0)
        val columnLocals = composer.F()
        val columnModifier = androidx.compose.ui.c_2.e(composer, modifierCompanion)
        val nodeCompanion = g_2.b_5
        val columnFactory = nodeCompanion.a()
        if (composer.x() !is Applier<*>) {
            e0.k_2.c()
        }
        composer.v()
        // A node is created from columnFactory only when composer.o() is true; otherwise
        // composer.H() runs and no factory is used.
        if (composer.o()) {
            composer.u(columnFactory)
        } else {
            composer.H()
        }
        val columnUpdater = L1_2.a(composer)
        L1_2.b(columnUpdater, columnPolicy, nodeCompanion.c())
        L1_2.b(columnUpdater, columnLocals, nodeCompanion.e())
        val setColumnKeyHash = nodeCompanion.b()
        // The key hash is written only when the updater reports o() or its stored g() differs, so
        // an unchanged hash is not rewritten.
        if (columnUpdater.o() || columnUpdater.g() != columnKeyHash) {
            columnUpdater.K(columnKeyHash)
            columnUpdater.l(columnKeyHash, setColumnKeyHash)
        }
        L1_2.b(columnUpdater, columnModifier, nodeCompanion.d())
        val columnScope = j_2.a

        // Row holding the dismiss and done buttons
        val rowModifier = E_2.k(
            androidx.compose.foundation.layout.K_2.h(modifierCompanion, 0.0f, 1, null),
            l1.i_2.o(12.0f), 0.0f, 2, null
        )
        val rowAlignment = alignment.i()
        val rowPolicy = H_2.b(arrangement.e(), rowAlignment, composer, 54)
        val rowKeyHash = e0.k_2.a(composer, 0)
        val rowLocals = composer.F()
        val rowMaterializedModifier = androidx.compose.ui.c_2.e(composer, rowModifier)
        val rowFactory = nodeCompanion.a()
        if (composer.x() !is Applier<*>) {
            e0.k_2.c()
        }
        composer.v()
        // The row follows the same create-or-H() rule as the column, but uses its own factory.
        if (composer.o()) {
            composer.u(rowFactory)
        } else {
            composer.H()
        }
        val rowUpdater = L1_2.a(composer)
        L1_2.b(rowUpdater, rowPolicy, nodeCompanion.c())
        L1_2.b(rowUpdater, rowLocals, nodeCompanion.e())
        val setRowKeyHash = nodeCompanion.b()
        // As with the column, the row's key hash is rewritten only on o() or a mismatch.
        if (rowUpdater.o() || rowUpdater.g() != rowKeyHash) {
            rowUpdater.K(rowKeyHash)
            rowUpdater.l(rowKeyHash, setRowKeyHash)
        }
        L1_2.b(rowUpdater, rowMaterializedModifier, nodeCompanion.d())
        val rowScope = P_2.a
        val lambdas = DateRangePickerComposables
        // Dismiss is emitted before done, so it sits first within the row.
        K0_2.a(onDismiss, null, false, null, null, lambdas.dateRangePickerLambda1, composer, 196608, 30)
        // Done is enabled only while state.g() is non-null.
        p_2.c(
            onDone,
            null,
            state.g() != null,
            null,
            null,
            null,
            null,
            null,
            null,
            lambdas.dateRangePickerLambda2,
            composer,
            805306368,
            506
        )
        // This Q() closes the row, so f0_2.a below sits in the column beneath the buttons.
        composer.Q()
        f0_2.a(
            state, D.h_2.a(columnScope, modifierCompanion, 1.0f, false, 2, null), null, null, null, false, null,
            composer, 0, 124
        )
        // This second Q() closes the outer column; it must stay paired with the column's v() call.
        composer.Q()
        if (q_2.J()) {
            q_2.R()
        }
    }
}
