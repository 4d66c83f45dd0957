/*
 * Renders the title for the scheme held in shared mutable state, which it reads through
 * getSchemeInfoPublic.
 */
package ui.mutualfunds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import mutualfund.SchemeInfo

class SchemeHeader(val schemeInfo: MutableState<SchemeInfo>) {
    @Composable
    operator fun invoke() {
        TitlePublic(getSchemeInfoPublic(schemeInfo))
    }
}
