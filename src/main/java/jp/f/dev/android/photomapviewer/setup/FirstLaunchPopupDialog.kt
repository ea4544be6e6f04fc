/*
 * Shows the first-launch about dialog, which the shared factory in PermissionRationalPopupDialog
 * builds. Its OK button starts the storage permission request, and its Cancel button closes the
 * app through the host activity.
 */
package jp.f.dev.android.photomapviewer.setup

import android.content.DialogInterface
import android.os.Bundle
import android.app.Dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.f.dev.android.photomapviewer.R
import jp.f.dev.android.photomapviewer.activity.MapActivity

class FirstLaunchPopupDialog : DialogFragment() {
    companion object {
        private const val FIRST_LAUNCH_DIALOG = "FIRST_LAUNCH_DIALOG"

        @JvmStatic
        fun showPopupDialog(manager: FragmentManager) {
            val dialog = FirstLaunchPopupDialog()
            dialog.show(manager, FIRST_LAUNCH_DIALOG)
        }
    }

    /**
     * Both listeners cast the host to MapActivity, so this dialog must only be shown from that
     * activity. With any other host, a button tap throws ClassCastException.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return PermissionRationalPopupDialog.createAboutAppDialog(
            requireActivity(),
            R.string.popup_description_about_this_app,
            android.R.string.ok to DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                (requireActivity() as MapActivity).requestStorageRelatedPermissions()
            },
            android.R.string.cancel to DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                (requireActivity() as MapActivity).closeAppWhenPermissionDenied()
            })
    }

}
