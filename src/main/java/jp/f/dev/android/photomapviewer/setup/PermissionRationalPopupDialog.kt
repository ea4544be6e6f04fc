/*
 * Shows the dialog that explains the storage permission, and provides createAboutAppDialog, the
 * AlertDialog factory that the first-launch and about popups also call. The factory sets the app
 * icon and title, inflates the popup layout and fills its text view from a string resource. It
 * then adds one or two buttons from pairs of a resource id and a listener. In this fragment, OK
 * opens the system settings page for this app and Cancel closes the app through MapActivity.
 */
package jp.f.dev.android.photomapviewer.setup

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.f.dev.android.photomapviewer.R
import jp.f.dev.android.photomapviewer.activity.MapActivity

class PermissionRationalPopupDialog : DialogFragment() {
    companion object {
        private const val PERMISSION_RATIONAL_DIALOG = "PERMISSION_RATIONAL_DIALOG"

        @JvmStatic
        fun showPopupDialog(manager: FragmentManager) {
            val dialog = PermissionRationalPopupDialog()
            dialog.show(manager, PERMISSION_RATIONAL_DIALOG)
        }

        /**
         * Each pair holds a string resource id for the button label and the listener for that
         * button. Passing null for the negative pair leaves the dialog with a single button.
         */
        fun createAboutAppDialog(
                activity: Activity,
                description: Int,
                positiveClickListener: Pair<Int, DialogInterface.OnClickListener>,
                negativeClickListener: Pair<Int, DialogInterface.OnClickListener>?
        ): Dialog {
            val builder = AlertDialog.Builder(activity)

            builder.setIcon(R.drawable.ic_launcher)
            // The title is the about-app string whatever description is passed, so the permission
            // dialog shows that title too.
            builder.setTitle(R.string.menu_about_this_app)

            // setup description text view
            val view = activity.layoutInflater.inflate(R.layout.popup_about_this_app, null)
            val descriptionTextView: TextView = view.findViewById(R.id.popup_text)
            descriptionTextView.text = view.context.resources.getString(description)

            builder.setView(view)

            builder.setPositiveButton(positiveClickListener.first, positiveClickListener.second)
            negativeClickListener?.let {
                builder.setNegativeButton(it.first, it.second)
            }

            return builder.create()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return createAboutAppDialog(
                requireActivity(),
                R.string.popup_description_storage_permission_rational,
                android.R.string.ok to DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", requireContext().packageName, null)
                    }
                    startActivity(intent)
                },
                android.R.string.cancel to DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                    (requireActivity() as MapActivity).closeAppWhenPermissionDenied()
                })
    }
}
