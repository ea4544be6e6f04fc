/*
 * Shows the open-source license notice in a zoomable WebView inside an AlertDialog. The dialog is
 * built and returned at once with an empty WebView. A coroutine then reads the raw notice resource
 * on the IO dispatcher, URL-encodes it and loads it into the view on the main thread. If reading
 * fails, the view stays empty and the dialog still shows with its OK button.
 */
package jp.f.dev.android.photomapviewer.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.webkit.WebView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import jp.f.dev.android.photomapviewer.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicenseDialog : DialogFragment() {
    private val TAG = LicenseDialog::class.java.simpleName

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return createLicenseDialog()
    }

    private fun createLicenseDialog(): AlertDialog {
        val activity = requireActivity()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_open_source_license)

        // UIの生成
        val view = activity.layoutInflater.inflate(R.layout.license_text_view, null) as WebView
        val settings = view.settings
        settings.builtInZoomControls = true

        // The file is read off the main thread. The WebView is only touched back on Main. The job
        // runs in the dialog's scope, so it ends when the dialog goes.
        lifecycleScope.launch(Dispatchers.Default) {
            val text = getTextFromFile()
            // A null result means the read failed and was already logged, so nothing is loaded.
            if (text != null) {
                withContext(Dispatchers.Main) {
                    // Without base64, loadData expects percent-encoded content, and
                    // getTextFromFile has already produced it.
                    view.loadData(text, "text/plain", "utf-8")
                }
            }
        }

        builder.setView(view)
        // A null listener makes OK simply dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null)

        return builder.create()
    }

    suspend fun getTextFromFile(): String? {
        return withContext(Dispatchers.IO) {
            var inputStream: InputStream? = null
            var reader: BufferedReader? = null
            val sb = StringBuilder()

            try {
                // ファイルを読み込むためのInputStreamクラス
                inputStream = requireActivity().resources.openRawResource(R.raw.notice)
                // 文字コードを指定して読み込む
                reader = BufferedReader(InputStreamReader(inputStream, "utf-8"))

                var str: String?
                while (reader.readLine().also { str = it } != null) {
                    sb.append(str)
                    sb.append("\n")
                }

                // UTF-8でURLエンコードする
                val s = URLEncoder.encode(sb.toString(), "utf-8")
                // 半角スペースを表す+を%20に変換する
                return@withContext s.replace(Regex("\\+"), "%20")
            } catch (e: UnsupportedEncodingException) {
                Log.w(TAG, "UnsupportedEncodingException", e)
            } catch (e: IOException) {
                Log.w(TAG, "IOException", e)
            } finally {
                inputStream?.close()
                reader?.close()
            }

            return@withContext null
        }
    }

}
