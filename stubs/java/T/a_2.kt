// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// T.a_2 stands for material-icons Icons; a.a() is Icons.Default.
package T

import androidx.compose.material.icons.Icons

object a_2 {
    object a {
        fun a(): Icons.Filled = Icons.Default
    }
}
