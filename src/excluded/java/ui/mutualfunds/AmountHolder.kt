package ui.mutualfunds

import app.ui.common.UiItem

/**
 * Private to this file; the amount is held as text, never parsed here.
 */
private class AmountHolder(
    val amount: String
) : UiItem
