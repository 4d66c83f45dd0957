package app.ui.common

/**
 * Private to this file, and Default is declared between Up and Down.
 */
private enum class ScrollDirection {
    Up,
    Default,
    Down,
}
