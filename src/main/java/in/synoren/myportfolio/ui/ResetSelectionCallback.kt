package `in`.synoren.myportfolio.ui

class ResetSelectionCallback(
    private val onSelect: (Destination) -> Unit
) : () -> Unit {
    /**
     * Always sends profile id -1 (all profiles), whatever item triggered it.
     */
    override fun invoke() {
        onSelect(Destination.InvestmentsOverview(-1L))
    }
}
