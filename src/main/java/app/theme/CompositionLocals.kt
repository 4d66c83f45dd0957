package app.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True where the main screen lays out for a wide window: no bottom navigation bar (a rail
 * instead), dialogs in place of bottom sheets. Provided by the main screen; false (phone layout)
 * elsewhere.
 */
val LocalWideScreen = staticCompositionLocalOf { false }

/**
 * True when the activity draws edge to edge, so content that no bottom bar pads must keep clear of
 * the system navigation bar itself. Provided by the activity; false elsewhere.
 */
val LocalEdgeToEdge = staticCompositionLocalOf { false }
