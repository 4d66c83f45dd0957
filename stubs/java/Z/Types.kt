// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Z.g0_2 stands for material3 DateRangePickerState.
package Z

import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
typealias g0_2 = DateRangePickerState
