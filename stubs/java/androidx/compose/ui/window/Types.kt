// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// androidx.compose.ui.window.j_2(…, mask, null) stands for the DialogProperties constructor with
// default arguments (bit 0 dismissOnBackPress, bit 1 dismissOnClickOutside, bit 2
// usePlatformDefaultWidth).
package androidx.compose.ui.window

fun j_2(dismissOnBackPress: Boolean, dismissOnClickOutside: Boolean, usePlatformDefaultWidth: Boolean, mask: Int, marker: Any?): DialogProperties =
    DialogProperties(
        dismissOnBackPress = if (mask and 1 != 0) true else dismissOnBackPress,
        dismissOnClickOutside = if (mask and 2 != 0) true else dismissOnClickOutside,
        usePlatformDefaultWidth = if (mask and 4 != 0) true else usePlatformDefaultWidth,
    )
