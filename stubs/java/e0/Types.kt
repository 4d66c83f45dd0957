// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.n_2 stands for the runtime's Composer.
package e0

import androidx.compose.runtime.Composer

typealias n_2 = Composer
