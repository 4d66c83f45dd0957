package app.ui.common

/**
 * Internal to the module, and Default is declared between Up and Down.
 */
internal enum class ScrollDirection {
    Up,
    Default,
    Down,
}
