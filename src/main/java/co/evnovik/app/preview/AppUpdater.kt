/*
 * Looks up the newest release from a remote version endpoint, asks the user about it, downloads
 * the APK into the cache directory and hands it to the system installer. Network work runs on
 * threads from kotlin.concurrent.thread, and each UI step is posted back with runOnUiThread. Both
 * check and installLatest call fetch and can end in downloadAndInstall. If the app may not yet
 * request package installs, the release is kept in the companion's pending field and the settings
 * screen opens; resumeIfNeeded must then be called once the user comes back. A download is
 * installed only if it starts with the zip bytes, is at least 1024 bytes long, and has this app's
 * package name and signing certificates.
 */
package co.evnovik.app.preview

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class AppUpdater(private val activity: AppCompatActivity) {

    companion object {
        /** Returns { version, versionCode, href, notes }. */
        const val UPDATE_API = "https://movara.example/api/app/android"
        /** Used only if the version endpoint can't be read but downloading was asked for. */
        val FALLBACK = Release("latest", Int.MAX_VALUE, "https://movara.example/app/movara.apk", "")
        /** A release waiting on the user granting "install unknown apps" — resumed on return. */
        @Volatile var pending: Release? = null
    }

    /**
     * versionCode is compared with the installed long version code. fetch puts 0 here when the
     * endpoint omits it.
     */
    data class Release(val version: String, val versionCode: Int, val href: String, val notes: String)

    /** Check quietly; `force` shows "up to date" / errors. */
    fun check(force: Boolean = false) {
        /**
         * fetch blocks on network I/O, so it runs off the main thread and only its result goes to
         * the UI thread.
         */
        thread {
            val rel = fetch()
            if (rel == null) {
                if (force) activity.runOnUiThread { toast("Could not check for updates") }
                return@thread
            }
            activity.runOnUiThread {
                // The Int versionCode is widened to Long for the comparison. With 57 installed, a
                // release of 57 counts as up to date, while 58 goes on to the prompt.
                val installed = PackageInfoCompat.getLongVersionCode(
                    activity.packageManager.getPackageInfo(activity.packageName, 0))
                if (rel.versionCode <= installed) {
                    if (force) toast("Movara is up to date")
                    return@runOnUiThread
                }
                val prefs = Prefs(activity)
                // "Later" in prompt stores only that exact versionCode. A quiet check stays silent
                // for 58 but prompts again for 59, and a forced check ignores the skip.
                if (!force && prefs.skippedUpdate == rel.versionCode) return@runOnUiThread
                prompt(rel)
            }
        }
    }

    /** Download + install the newest APK on demand, even if up to date. */
    fun installLatest() {
        thread {
            // A failed fetch still downloads, using the fallback release.
            val rel = fetch() ?: FALLBACK
            activity.runOnUiThread { downloadAndInstall(rel) }
        }
    }

    /** If the user just granted "install unknown apps", carry on with the pending release. */
    fun resumeIfNeeded() {
        val rel = pending ?: return
        // If the permission is still missing, pending is kept, so a later call can try again.
        if (!activity.packageManager.canRequestPackageInstalls()) return
        // It is cleared before the download starts, so a repeated call cannot start the same
        // download twice.
        pending = null
        downloadAndInstall(rel)
    }

    private fun prompt(rel: Release) {
        val notes = if (rel.notes.isBlank()) "Version ${rel.version} is ready." else rel.notes
        AlertDialog.Builder(activity)
            .setTitle("Update Movara")
            .setMessage(notes)
            .setNegativeButton("Later") { _, _ -> Prefs(activity).skippedUpdate = rel.versionCode }
            .setPositiveButton("Update") { _, _ -> downloadAndInstall(rel) }
            .show()
    }

    private fun downloadAndInstall(rel: Release) {
        // This stops a dialog from being shown on an activity that is closing.
        if (activity.isFinishing) return
        // Installing needs "install unknown apps" for this app — ask, then resume via resumeIfNeeded.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pending = rel
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {}
            toast("Allow installs from Movara, then come back")
            // The download waits for the user's return, when resumeIfNeeded carries on.
            return
        }

        // Progress UI while the APK downloads.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar stays indeterminate unless the server reports a content length that can give
            // a percentage.
            isIndeterminate = true; max = 100
            // This converts 20 dp to pixels, so a density of 2.0 gives 40 px. The bottom padding
            // is a raw 8 px.
            val p = (20 * activity.resources.displayMetrics.density).toInt(); setPadding(p, p, p, 8)
        }
        val msg = TextView(activity).apply {
            text = "Getting the update…"; setTextColor(0xFFEDEDED.toInt())
            val p = (20 * activity.resources.displayMetrics.density).toInt(); setPadding(p, p, p, 0)
        }
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(msg); addView(bar) }
        // The dialog cannot be cancelled, so it stays up until the worker thread dismisses it on
        // success or on failure.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Updating Movara")
            .setView(box)
            .setCancelable(false)
            .show()

        thread {
            try {
                // The file name is fixed, so each download overwrites the last one.
                val apk = File(activity.cacheDir, "movara-update.apk")
                val conn = (URL(rel.href).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 90000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "MovaraApp/${BuildConfig.VERSION_NAME}")
                    setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
                }
                val total = conn.contentLengthLong  // -1 when unknown
                conn.inputStream.use { ins ->
                    FileOutputStream(apk).use { out ->
                        val buf = ByteArray(16 * 1024); var done = 0L; var n: Int
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (ins.read(buf).also { n = it } > 0) {
                            out.write(buf, 0, n); done += n
                            if (total > 0) {
                                // With 5,242,880 of 20,971,520 bytes done, this gives 25. The
                                // value is clamped in case more bytes arrive than the server
                                // announced.
                                val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                                activity.runOnUiThread {
                                    bar.isIndeterminate = false; bar.progress = pct
                                    msg.text = "Getting the update… $pct%"
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
                // Sanity: must be a valid APK (zip magic PK) — not an HTML error page.
                val magic = ByteArray(2)
                // A file shorter than two bytes fails here, before the length and magic bytes are
                // checked.
                FileInputStream(apk).use { if (it.read(magic) != 2) throw IllegalStateException("not an apk") }
                if (apk.length() < 1024 || magic[0] != 'P'.code.toByte() || magic[1] != 'K'.code.toByte())
                    throw IllegalStateException("not an apk")
                // Must be this app, signed with the same certificate as the installed copy.
                if (!signedLikeThisApp(apk)) throw IllegalStateException("not an update of this app")
                activity.runOnUiThread {
                    dialog.dismiss()
                    openInstaller(apk)
                }
            } catch (_: Exception) {
                // Every failure lands here and gives the same toast. That covers connection
                // errors, HTTP error statuses (getInputStream throws on them), a file that is not
                // an APK, and a signing mismatch.
                activity.runOnUiThread { dialog.dismiss(); toast("Could not download the update") }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun signedLikeThisApp(apk: File): Boolean {
        val pm = activity.packageManager
        val name = activity.packageName
        // On API 28 and later, an archive with one signer is checked against its whole certificate
        // history. An installed app signed with A still matches an archive rotated from A to B,
        // because its history is {A, B}.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (archive.packageName != name) return false
            val signing = archive.signingInfo ?: return false
            val archiveCerts = (if (signing.hasMultipleSigners()) signing.apkContentsSigners
                else signing.signingCertificateHistory)?.toSet() ?: return false
            val current = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?.apkContentsSigners ?: return false
            // Every current signer must appear in the archive's set, and an empty current list
            // never matches.
            return current.isNotEmpty() && current.all { it in archiveCerts }
        }
        // Before API 28, the two signature sets must be exactly equal.
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != name) return false
        val archiveSigs = archive.signatures?.toSet() ?: return false
        val current = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES).signatures?.toSet() ?: return false
        return current.isNotEmpty() && current == archiveSigs
    }

    private fun openInstaller(apk: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to cover the cache directory.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // This grants the installer read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    /**
     * Any exception, including malformed JSON, ends as null. check reports that null only when
     * forced, and installLatest falls back.
     */
    private fun fetch(): Release? = try {
        val conn = URL(UPDATE_API).openConnection() as HttpURLConnection
        conn.connectTimeout = 12000; conn.readTimeout = 12000
        conn.setRequestProperty("User-Agent", "MovaraApp/${BuildConfig.VERSION_NAME}")
        val text = try { BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() } }
            finally { conn.disconnect() }
        val json = JSONObject(text)
        var href = json.optString("href").ifBlank { FALLBACK.href }
        // A relative path such as /app/x.apk gets the site origin added in front of it.
        if (!href.startsWith("http")) href = "https://movara.example$href"
        // A missing versionCode becomes 0, and check then never treats the release as newer than
        // the installed one.
        Release(json.optString("version", "latest"), json.optInt("versionCode", 0), href, json.optString("notes", ""))
    } catch (_: Exception) { null }

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
}
