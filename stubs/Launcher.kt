package co.evnovik.app.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.evnovik.app.preview.AppUpdater
import co.evnovik.app.preview.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Stand-in for the device's launcher: Robolectric plays the device. It resolves the launcher
 * intent from the manifest, starts that activity while UpdateServer serves a newer release, and
 * prints what the screen then holds. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        UpdateServer(AppUpdater.Release("2.0.5", 25, "/app/evnovik-2.0.5.apk", "Smoother playback."), ByteArray(4096)).use {
            val activity = launch().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            val prompt = until { ShadowDialog.getLatestDialog() as AlertDialog? }
            println("URL loaded:    " + shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
            println("Gear shown:    " + (activity.findViewById<View>(R.id.gear).visibility == View.VISIBLE))
            println("Update prompt: " + prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text +
                " / " + prompt.findViewById<TextView>(android.R.id.message)?.text)
        }
    }

    companion object {
        /** Starts the activity that the manifest names for the launcher. */
        fun launch(): ActivityController<Activity> {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup()
        }

        /** Runs the main looper until [found] gives something: the app's network work runs on its own threads. */
        fun <T> until(found: () -> T?): T {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                found()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("the screen never showed it")
        }

        /** Runs the main looper for a while, so that what the app's threads would post has come. */
        fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
}
