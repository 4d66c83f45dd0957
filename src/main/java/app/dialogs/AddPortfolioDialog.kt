package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.theme.AppTheme
import `in`.synoren.myportfolio.ui.AddProfileDialog
import `in`.synoren.myportfolio.ui.Profile
import `in`.synoren.myportfolio.ui.ProfilesState
import kotlinx.coroutines.launch

/**
 * The profiles screen's add dialog (AddProfileDialog) for the View-based screens: a new profile is
 * saved as the profiles screen saves it, and the database's change notice shows it in their lists.
 */
class AddPortfolioDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Compose dialog has a window of its own; this fragment's stays a bare, clear panel.
        setStyle(STYLE_NO_FRAME, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    AddProfileDialog(Profile.empty()) { profile ->
                        lifecycleScope.launch {
                            if (profile != Profile.empty()) {
                                ProfilesState(requireContext()).save(requireContext(), profile)
                            }
                            dismiss()
                        }
                    }
                }
            }
        }
}
