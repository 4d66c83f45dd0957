// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// r0.c_2 stands for ui Alignment; a is its Companion, k() Start and i() CenterVertically.
package r0

import androidx.compose.ui.Alignment

object c_2 {
    val a = Names

    object Names {
        fun k(): Alignment.Horizontal = Alignment.Start

        fun i(): Alignment.Vertical = Alignment.CenterVertically
    }
}
