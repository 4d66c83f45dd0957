package `in`.synoren.myportfolio.ui

/**
 * What the profile-bound screens ask the main screen to do with the profiles.
 */
sealed interface AppEvent {
    data class SelectProfile(val profileId: Long) : AppEvent
    data class PinShortcut(val profileId: Long) : AppEvent
    data object OpenProfiles : AppEvent
}
