// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// W.f_2 stands for the filled Close icon (the picker's dismiss button).
package W

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

object f_2 {
    fun a(icons: Icons.Filled): ImageVector = icons.Close
}
