/*
 * Holds the portfolio profile list and the selected profile in Compose state, so readers recompose
 * when either is replaced. loadProfiles fills the list, then re-resolves the selection by uuid.
 * The saver keeps only the selected profile, so a restored instance has an empty list until
 * loadProfiles runs again.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.mutableStateOf

class MainState(selectedProfileUuid: String = "", profile: Profile = Profile(-1, "", selectedProfileUuid)) {

    private val profilesState = mutableStateOf(Profiles())
    var profiles: Profiles
        get() = profilesState.value
        private set(value) { profilesState.value = value }

    private val profileState = mutableStateOf(profile)
    var profile: Profile
        get() = profileState.value
        private set(value) { profileState.value = value }

    suspend fun loadProfiles(context: Context) {
        profiles = Profiles.load(context)
        // force makes the lookup run even when the uuid is empty, so the first loaded profile gets
        // selected.
        selectProfile(profile.uuid, force = true)
    }

    fun selectProfileById(profileId: Long) {
        if (profile.id == profileId) return
        // An id that is not in the list leaves the current selection unchanged.
        val selectedProfile = profiles.findById(profileId) ?: return
        profile = selectedProfile
    }

    fun selectProfile(selectedProfileUuid: String, force: Boolean = false) {
        if (force || selectedProfileUuid.isNotEmpty()) {
            var selectedProfile = profiles.findByUuid(selectedProfileUuid)
            // An unknown uuid falls back to the first profile. An empty list leaves a placeholder
            // with id -1 that still carries the requested uuid.
            if (selectedProfile == null)
                selectedProfile = profiles.first()

            if (selectedProfile == null)
                profile = Profile(-1, "", selectedProfileUuid)
            else
                profile = selectedProfile
        }
    }

    companion object {
        val saver = listSaver<MainState, Any>(
            save = {
                listOf(it.profile)
            },
            restore = {
                MainState(profile = it[0] as Profile)
            }
        )
    }
}
