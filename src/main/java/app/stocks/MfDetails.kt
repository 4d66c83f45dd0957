/*
 * Holds an id, title, subtitle and returns; only id is required.
 */
package app.stocks

data class MfDetails(
    val id: Long,
    val title: String = "",
    val subtitle: String = "",
    val returns: ReturnsDetails = ReturnsDetails()
)
