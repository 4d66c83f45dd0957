package ui

import android.content.Context
import androidx.compose.ui.graphics.Color

/** A color that is fixed. */
public data class FixedColorProvider(public val color: Color) : ColorProvider {
    /** Get the fixed color. */
    override fun resolve(context: Context): Long = color.value.toLong()
}
