/*
 * Provides stateless helpers for dialogs, number and date formatting, and package lookups. It also
 * builds intents that open links, the store, email, sharing, and a chooser for an exported file.
 * The only shared values are constants: the store URL prefix is joined with the package name, and
 * the storage request code pairs a permission request with its later result. exportAndShareFile
 * must get an AppCompatActivity and runs the permission check, file write and share intent in that
 * order.
 */
package sk.dorvaro.removesmsaccents.helper

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.text.DateFormat
import sk.dorvaro.removesmsaccents.R

object Utils {
    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="
    const val AMAZON_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p="

    const val WEBSITE_URL = "http://m.appsite.example/remove-sms-accents.html"

    /**
     * Passed with the storage permission request so the activity can recognise the matching
     * result.
     */
    const val REQUEST_CODE_STORAGE = 200

    /**
     * Title and message are string resource ids, and the OK button only dismisses the dialog.
     */
    fun showAlertDialog(context: Context, titleId: Int, messageId: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(titleId))
        builder.setMessage(context.getString(messageId))
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Same as showAlertDialog, but the message is a literal string.
     */
    fun showAlertMessage(context: Context, titleId: Int, errorMessage: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(titleId))
        builder.setMessage(errorMessage)
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Resolves the theme's preferred list item height and converts it to pixels with the default
     * display's metrics.
     */
    fun getListItemHeight(context: Context): Float {
        val value = TypedValue()
        val metrics = DisplayMetrics()
        val wm =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        context.theme.resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
        return value.getDimension(metrics)
    }

    fun formatDateTime(millis: Long): String {
        // Uses the default locale's date and time format, and DateFormat.format takes the Long as
        // milliseconds.
        return DateFormat.getDateTimeInstance().format(millis)
    }

    fun getTextArrayAsString(context: Context, resId: Int, newLines: Boolean): String {
        var appendTitle = ""
        for (title in context.resources.getTextArray(resId)) {
            // Each raw-string chunk trims down to the item plus one newline. So items a and b give
            // "a", newline, "b", newline, and newLines adds a second newline after each.
            appendTitle += """
                $title
                
                """.trimIndent()
            if (newLines) appendTitle += "\n"
        }
        return appendTitle
    }

    fun getPlayStoreUrl(context: Context): String {
        return PLAY_STORE_URL + getPackageName(context)
    }

    fun padTwoDigits(number: Int): String {
        // Negative input clamps to 0, and values of 10 or more are not cut: 5 gives "05" and 123
        // gives "123".
        val digits = if (number < 0) 0 else number
        return if (digits < 10) "0$digits" else "" + digits
    }

    fun formatDuration(duration: Int): String {
        val seconds = if (duration < 0) 0 else duration
        // Minutes are not wrapped into hours: 125 gives "02:05", 3725 gives "62:05", and negatives
        // give "00:00".
        return padTwoDigits(seconds / 60) + ":" + padTwoDigits(seconds % 60)
    }

    fun getPackageName(context: Context): String? {
        try {
            // The component's package is the context's own package. A lookup the package manager
            // can't resolve returns null instead of throwing.
            val component = ComponentName(context, context.javaClass)
            val pInfo = context.packageManager.getPackageInfo(component.packageName, 0)
            return pInfo.packageName
        } catch (e: NameNotFoundException) {
            return null
        }

    }

    fun getVersionName(context: Context): String? {
        try {
            val component = ComponentName(context, context.javaClass)
            val pInfo = context.packageManager.getPackageInfo(component.packageName, 0)
            return pInfo.versionName
        } catch (e: NameNotFoundException) {
            return null
        }

    }

    /**
     * Opens the argument as a filesystem path. Each line is appended with its leading whitespace
     * trimmed and a trailing newline. Any IOException is logged and yields an empty string,
     * because output is only set after the whole read succeeds.
     */
    fun readFile(assetName: String): String {
        var output = ""
        try {
            var strLine: String?
            val allText = StringBuffer()
            val fis = FileReader(assetName)
            val myInput = BufferedReader(fis)
            myInput.use {
                while (myInput.readLine().also { strLine = it } != null) {
                    allText.append(
                        "\n    $strLine\n    \n    ".trimIndent()
                    )
                }
            }
            output = allText.toString()
        } catch (e: IOException) {
            Log.e("sk.example.preparesms", "cannot open $assetName!", e)
        }
        return output
    }

    fun isPackageInstalled(packagename: String?, context: Context): Boolean {
        val pm = context.packageManager
        return try {
            // Only whether the lookup throws matters; the activities flag merely widens the
            // fetched info.
            pm.getPackageInfo(packagename!!, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: NameNotFoundException) {
            false
        }
    }

    fun openUrl(c: Context, url: String) {
        val web_intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Needed to start an activity from a context that may not be an activity.
        web_intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            c.startActivity(web_intent)
        } catch (e: Exception) {
            Log.e("sk.example.preparesms", "couldn't open $url", e)
            // Falls back to the store's web page. This second start is not caught, so a failure here
            // propagates.
            web_intent.data = Uri.parse(c.getString(R.string.store_web_url))
            c.startActivity(web_intent)
        }
    }

    fun sendFeedbackEmail(c: Context) {
        // A mailto URI with ACTION_SENDTO keeps the chooser to email apps. The subject reads
        // "null" for the version if the lookup failed.
        val emailto = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        emailto.putExtra(Intent.EXTRA_EMAIL, arrayOf(c.getString(R.string.feedback_email)))
        emailto.putExtra(Intent.EXTRA_SUBJECT, "Remove SMS accents " + getVersionName(c))
        emailto.putExtra(Intent.EXTRA_TEXT, "")
        c.startActivity(Intent.createChooser(emailto, c.getString(R.string.send_feedback)))
    }

    fun openPlayStore(c: Context) {
        // Tries the store app URL first, then the store's web page; the fallback start is not
        // caught.
        val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(R.string.store_market_url)))
        try {
            c.startActivity(storeIntent)
        } catch (e: Exception) {
            storeIntent.data = Uri.parse(c.getString(R.string.store_web_url))
            c.startActivity(storeIntent)
        }
    }

    fun getRotationAngle(k: Int): Float {
        // Below 15 the result is offset by a full turn: k = 10 gives 420, and k = 20 gives 119.
        return if (k < 15) (360 + k * 6).toFloat() else (k * 6 - 1).toFloat()
    }

    fun shareText(context: Context, subject: String?, shareText: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // When the task is reset, the flag clears the chosen share activity from this task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)

        context.startActivity(
            Intent.createChooser(
                shareIntent,
                context.getString(R.string.share_text)
            )
        )
    }

    /**
     * Returns true if the permission is already granted. Otherwise it starts the asynchronous
     * request, whose answer reaches the activity's permission callback with requestCode, and
     * returns false so the caller stops now.
     */
    private fun ensurePermission(context: AppCompatActivity, permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
            return false
        }
        return true
    }

    fun exportAndShareFile(context: Context, filename: String?, contents: String) {
        // The cast throws unless the context is an AppCompatActivity. Without permission it only
        // toasts, so the export must be triggered again after granting.
        if (!ensurePermission(context as AppCompatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE)) {
            Toast.makeText(
                context,
                R.string.storage_permission_needed,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        var uri: Uri? = null
        var file: File? = null
        val root = Environment.getExternalStorageDirectory()
        // If external storage isn't writable, file stays null and nothing is written or shared.
        if (root.canWrite()) {
            val appdir = File(root.absolutePath + "/PrepareSMS")
            // mkdirs returns false for a folder that already exists, so isDirectory accepts it.
            if (appdir.mkdirs() || appdir.isDirectory) {
                file = File(appdir, filename)
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(file)
                } catch (e: FileNotFoundException) {
                    Log.e("sk.example.preparesms", "file not found:", e)
                    return
                }
                try {
                    // toByteArray encodes as UTF-8. A failed write is only logged, but file is
                    // already set, so the share below still runs.
                    out!!.write(contents.toByteArray())
                    Toast.makeText(
                        context, file.absolutePath,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } catch (e: IOException) {
                    Log.e("sk.example.preparesms", "Couldn't write csv:", e)
                }
                try {
                    out!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        if (file != null) {
            // The written file is attached as a file URI stream, and the message MIME type steers
            // the chooser toward email apps.
            uri = Uri.fromFile(file)

            val sendIntent = Intent(Intent.ACTION_SEND)
            val extraEmail = arrayOf(context.getString(R.string.feedback_email))
            val subject = "Remove SMS accents dictionary (" + getVersionName(context) + ")"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            sendIntent.putExtra(Intent.EXTRA_EMAIL, extraEmail)
            sendIntent.type = "message/rfc822"
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.export_dictionary)))
        }
    }
}
