package ui

import android.content.Context
import android.os.Build
import androidx.compose.ui.graphics.Color

/** A color that gets resolved from a Context using its resource ID. */
public data class ResourceColorProvider(public val resId: Int) : ColorProvider {

    /** Resolve the color from the given context. */
    override fun resolve(context: Context): Long = Color(
        if (Build.VERSION.SDK_INT >= 23) ColorResourceApi23.getColor(context, resId)
        else context.resources.getColor(resId)
    ).value.toLong()
}
