/*
 * Shows the about-this-app dialog from the shared factory with only an OK button, which dismisses
 * it. Unlike the first-launch dialog it has no permission or exit action and never casts its host,
 * so any activity can show it.
 */
package jp.f.dev.android.photomapviewer.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.f.dev.android.photomapviewer.R
import jp.f.dev.android.photomapviewer.setup.PermissionRationalPopupDialog

class AboutAppDialogFragment : DialogFragment() {
    companion object {
        private const val ABOUT_APP_DIALOG_TAG = "about_pop"

        @JvmStatic
        fun showPopupDialog(manager: FragmentManager) {
            val dialog = AboutAppDialogFragment()
            dialog.show(manager, ABOUT_APP_DIALOG_TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return PermissionRationalPopupDialog.createAboutAppDialog(
                requireActivity(),
                R.string.popup_description_about_this_app,
                android.R.string.ok to DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                    dismiss()
                },
                null)
    }

}
