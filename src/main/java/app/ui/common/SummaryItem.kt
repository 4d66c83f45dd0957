package app.ui.common

/**
 * A card of a summary list (the scheme, stock or deposit summary tabs), told apart by its class.
 */
interface SummaryItem
