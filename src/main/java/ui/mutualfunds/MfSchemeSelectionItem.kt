/*
 * Holds a selectable scheme row: its id, title and subtitle, with TypedValue type fixed at 1.
 */
package ui.mutualfunds

import androidx.compose.runtime.Stable
import app.ui.common.TypedValue

@Stable
internal data class MfSchemeSelectionItem(
    override val id: Long,
    val title: String,
    val subtitle: String
) : TypedValue {
    override val type: Int = 1
}
