package composition

import androidx.compose.runtime.staticCompositionLocalOf

// Composition local holding an optional set of entries; null unless provided.
val cachedSet = staticCompositionLocalOf<Set<CompositionEntry>?> { null }
