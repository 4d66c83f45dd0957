package app.stocks

import org.joda.time.LocalDate

/**
 * Only id and enabled are required; schemeId defaults to -1L when omitted.
 */
data class StockDetails(
    val id: StockId,
    val name: String = "",
    val sector: String = "",
    val industry: String = "",
    val enabled: Boolean,
    val schemeId: SchemeId = -1L,
    val cashFlows: List<Pair<LocalDate, Double>> = emptyList(),
)
