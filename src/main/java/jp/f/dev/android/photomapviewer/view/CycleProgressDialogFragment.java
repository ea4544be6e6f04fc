/*
 * Builds a spinner-style ProgressDialog that shows a loading message. The fragment is marked
 * non-cancelable, so the back key and outside touches do not dismiss it; only code can.
 */
package jp.f.dev.android.photomapviewer.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.f.dev.android.photomapviewer.R;

/**
 * Fragment for Loading cycle progress dialog.
 */
public class CycleProgressDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog progressDialog = new ProgressDialog((getActivity()));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.spinner_loading));

        setCancelable(false);

        return progressDialog;
    }
}
