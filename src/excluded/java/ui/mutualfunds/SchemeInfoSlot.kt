/*
 * Composes showSchemeTitle on the state's current schemeInfo, re-read on each recomposition.
 */
package ui.mutualfunds

import androidx.compose.runtime.Composable

class SchemeInfoSlot(
    private val state: SchemePerformanceDetailsState
) {
    @Composable
    fun render() {
        state.schemeInfo.showSchemeTitle()
    }
}
