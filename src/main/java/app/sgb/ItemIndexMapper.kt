package app.sgb

import app.ui.common.TypedValue

// Applies the mapper to the list item found at the given index.
class ItemIndexMapper(
    private val mapper: (Any?) -> Any,
    private val items: List<TypedValue>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before the mapper runs.
     */
    private fun mapItemAt(index: Int): Any = mapper(items[index])

    override fun invoke(p1: Int): Any = mapItemAt(p1)
}
