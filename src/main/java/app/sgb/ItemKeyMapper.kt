package app.sgb

import app.ui.common.TypedValue

// Applies the mapper to the list item found at the given index.
class ItemKeyMapper(
    private val mapper: (Any?) -> Any,
    private val items: List<TypedValue>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before the mapper runs.
     */
    private fun mapKeyAt(index: Int): Any = mapper(items[index])

    override fun invoke(p1: Int): Any = mapKeyAt(p1)
}
