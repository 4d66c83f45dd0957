// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.n_2 stands for the runtime's Composer, e0.g_2 for its Applier.
package e0

import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer

typealias n_2 = Composer

typealias g_2 = Applier<*>
