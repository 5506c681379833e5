package co.evnovik.app.preview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.evnovik.app.stubs.Launcher.Companion.launch
import co.evnovik.app.stubs.Launcher.Companion.settle
import co.evnovik.app.stubs.Launcher.Companion.until
import co.evnovik.app.stubs.UpdateServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val newer = AppUpdater.Release("2.0.5", 25, "/app/evnovik-2.0.5.apk", "")
    private val apk = "PK".toByteArray() + ByteArray(3000)
    private var server: UpdateServer? = null

    @After fun stop() { server?.close(); AppUpdater.pending = null }

    private fun serve(release: AppUpdater.Release, file: ByteArray = apk) {
        server?.close()
        server = UpdateServer(release, file)
    }

    private fun signing(vararg certs: Int) = SigningInfo().also { info ->
        shadowOf(info).setSignatures(certs.map { Signature(byteArrayOf(it.toByte())) }.toTypedArray())
    }

    /** The host's part: what its package parser finds in the downloaded file, and the installed copy's signer. */
    private fun hostReads(activity: Activity, packageName: String = activity.packageName, signer: Int = 1) {
        val pm = shadowOf(activity.packageManager)
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signing(1)
        pm.setPackageArchiveInfo(File(activity.cacheDir, "movara-update.apk").path,
            PackageInfo().also { it.packageName = packageName; it.signingInfo = signing(signer) })
    }

    private fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.findViewById<TextView>(android.R.id.message) != null }
    private fun press(prompt: AlertDialog, button: Int) {
        prompt.getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    @Test fun quietCheckOnStartPromptsForNewerCodeUntilSkipped() {
        serve(newer)
        val activity = launch().get()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(2500))
        val prompt = until { prompts().firstOrNull() }
        assertEquals("Version 2.0.5 is ready.", prompt.findViewById<TextView>(android.R.id.message)!!.text)
        press(prompt, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(25, Prefs(activity).skippedUpdate)

        AppUpdater(activity as MainActivity).check(false)
        settle()
        assertEquals(1, prompts().size)
        AppUpdater(activity).check(true)
        until { prompts().getOrNull(1) }
    }

    @Test fun forcedCheckFromSettingsTellsUpToDateOrFailure() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.updateRow)
        row.performClick()
        toast("Could not check for updates")

        // Once the app itself runs 2.0.5, that release is no longer news.
        shadowOf(settings.packageManager).getInternalMutablePackageInfo(settings.packageName).longVersionCode = 25
        serve(newer)
        AppUpdater(settings).check(false)
        settle()
        assertTrue(prompts().isEmpty())
        row.performClick()
        toast("Movara is up to date")
    }

    // The one test that reaches the installer: FileProvider keeps the first cacheDir it sees for
    // the process, and Robolectric gives each test a new one.
    @Test fun installWaitsForUnknownAppsThenHandsTheApkToTheInstaller() {
        serve(newer.copy(notes = "Smoother playback."))
        val main = launch()
        val activity = main.get()
        hostReads(activity)
        AppUpdater(activity as MainActivity).check(true)
        val prompt = until { prompts().firstOrNull() }
        assertEquals("Smoother playback.", prompt.findViewById<TextView>(android.R.id.message)!!.text)
        press(prompt, AlertDialog.BUTTON_POSITIVE)

        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals(Uri.parse("package:co.evnovik.app"), asked.data)
        assertEquals("https://movara.example" + newer.href, AppUpdater.pending!!.href)
        settle()
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        main.pause().resume()
        val installer = until { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://co.evnovik.app.files/updates/movara-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(AppUpdater.pending)
    }

    @Test fun installRefusesWhatIsNotAnUpdateOfThisApp() {
        val activity = launch().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val cases = listOf<() -> Unit>(
            { serve(newer, "<html>Not found</html>".toByteArray() + ByteArray(2000)); hostReads(activity) },
            { serve(newer, "PK".toByteArray() + ByteArray(1000)); hostReads(activity) },
            { serve(newer); hostReads(activity, packageName = "com.other.app") },
            { serve(newer); hostReads(activity, signer = 2) },
        )
        for (case in cases) {
            case()
            ShadowToast.reset()
            AppUpdater(activity as MainActivity).installLatest()
            toast("Could not download the update")
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
