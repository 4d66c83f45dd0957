/*
 * A click action that sets the view model's loading flag to true.
 */
package app.sgb

class EnableAllAction(
    private val viewModel: SgbInvestmentsState,
) : () -> Unit {
    /**
     * The only effect is setting the flag, and calling it again changes nothing.
     */
    private fun enableAll() {
        viewModel.loading = true
    }

    override fun invoke() {
        enableAll()
    }
}
