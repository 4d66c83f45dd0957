// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// l1.i_2 stands for ui-unit Dp; o() is its constructor, which in compiled code is the raw float.
package l1

object i_2 {
    fun o(value: Float): Float = value
}
