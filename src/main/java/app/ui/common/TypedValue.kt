package app.ui.common

/**
 * A Long amount tagged with an Int type; neither is constrained here.
 */
interface TypedValue {
    val amount: Long

    val type: Int
}
