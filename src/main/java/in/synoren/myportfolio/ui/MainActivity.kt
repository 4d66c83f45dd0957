package `in`.synoren.myportfolio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import app.format.isAdsEnabled
import app.license.PrefsStore
import app.theme.AppTheme
import app.theme.LocalEdgeToEdge
import app.ui.composables.enabledState

/**
 * The launcher. A deep link (Destination.Home(...).toUri(), from widgets and pinned shortcuts)
 * opens its screen through the nav graph; the profile it names is selected, given as the extra of
 * createIntent or as the link's uuid query parameter.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val profileUuid = intent.getStringExtra(EXTRA_PROFILE_UUID)
            ?: intent.data?.getQueryParameter("uuid") ?: ""
        setContent {
            CompositionLocalProvider(LocalEdgeToEdge provides true, enabledState provides PrefsStore(this).isAdsEnabled()) {
                AppTheme { MainScreen(profileUuid) }
            }
        }
    }

    companion object {
        private const val EXTRA_PROFILE_UUID = "in.synoren.myportfolio.extra.profile_uuid"

        fun createIntent(context: Context, profileUuid: String, uri: Uri): Intent =
            Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
                .putExtra(EXTRA_PROFILE_UUID, profileUuid)
    }
}
