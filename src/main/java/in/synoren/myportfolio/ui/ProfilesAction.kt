/*
 * Lists the user actions on the portfolio list screen, each profile action carrying the target
 * portfolio's id.
 */
package `in`.synoren.myportfolio.ui

sealed interface ProfilesAction {
    data object ShowSwitchProfileDialog : ProfilesAction
    data class SwitchProfile(val profileId: Long) : ProfilesAction
    data class PinShortcut(val profileId: Long) : ProfilesAction
    data object OpenFinancialCalculator : ProfilesAction
}
