/*
 * Composes showSchemePerformanceContent for the given state and padding with isActive set, and
 * turns each selected id into a MfPerformanceDetails destination passed to onNavigate.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import `in`.synoren.myportfolio.ui.Destination

class RefreshBoxSlot(
    private val state: SchemePerformanceDetailsState,
    private val padding: PaddingValues,
    private val onNavigate: (Destination) -> Unit
) {
    @Composable
    fun renderRefreshBox() {
        // Kept across recompositions until onNavigate changes
        val onSelect = remember(onNavigate) { { id: Long -> dispatchSelection(onNavigate, id) } }
        showSchemePerformanceContent(state, padding, isActive = true, onSelect = onSelect)
    }

    /**
     * Takes onNavigate as a parameter so the remembered lambda calls the same callback it was
     * keyed on.
     */
    private fun dispatchSelection(onNavigate: (Destination) -> Unit, id: Long) {
        onNavigate(Destination.MfPerformanceDetails(id))
    }
}
