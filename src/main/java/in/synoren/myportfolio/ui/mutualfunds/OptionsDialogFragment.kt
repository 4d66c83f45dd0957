/*
 * Builds an AlertDialog listing the option labels stored in its arguments by Factory.newInstance.
 * If there are no labels, it shows only a permission message. A tapped position is passed to the
 * target fragment, together with its request code, if that fragment implements OptionListener. The
 * caller sets the target fragment.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import `in`.synoren.myportfolio.R

class OptionsDialogFragment : DialogFragment() {
    interface OptionListener {
        fun onOptionSelected(option: Int, requestCode: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This key must match the one written in newInstance. Missing arguments yield null.
        val options = arguments?.getCharSequenceArray(".extra.options")
        val builder = AlertDialog.Builder(requireContext())
            // A null or empty array leads to the message-only dialog, which has no list and no
            // buttons.
            when {
                (options != null && options.isNotEmpty()) -> {
                    builder.setTitle(R.string.options)
                        .setItems(options) { dialog: DialogInterface, which: Int ->
                            onOptionClicked(dialog, which)
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                }
                else -> {
                    builder.setMessage(R.string.lacking_permission_text)
                }
            }
        return builder.create()
    }

    private fun onOptionClicked(dialog: DialogInterface, which: Int) {
        val target = targetFragment
        // If the target is absent or does not implement OptionListener, the selection is dropped
        // without notice.
        if (which >= 0 && target is OptionListener) {
            target.onOptionSelected(which, targetRequestCode)
        }
    }

    companion object Factory {
        fun newInstance(options: Array<out CharSequence?>?): OptionsDialogFragment {
            val fragment = OptionsDialogFragment()
            val args = Bundle()
            // Passing null stores null, so the dialog later shows the permission message.
            args.putCharSequenceArray(".extra.options", options)
            fragment.arguments = args
            return fragment
        }
    }
}
