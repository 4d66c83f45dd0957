package app.ui.common

/**
 * A Long id (a list key) tagged with an Int type; neither is constrained here.
 */
interface TypedValue {
    val id: Long

    val type: Int
}
