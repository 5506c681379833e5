package co.evnovik.app.preview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import co.evnovik.app.stubs.Launcher.Companion.launch
import co.evnovik.app.stubs.Launcher.Companion.settle
import co.evnovik.app.stubs.Launcher.Companion.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<*>
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    private fun start() {
        controller = launch()
        activity = controller.get() as MainActivity
        web = activity.findViewById(R.id.web)
    }

    @After fun clearPending() { AppUpdater.pending = null }

    private fun orientation() = activity.requestedOrientation
    private fun keptAwake() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun statusBarShown() = activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
    private fun gearShown() = activity.findViewById<View>(R.id.gear).visibility == View.VISIBLE
    private fun finished(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

    /** The update install has begun: without "install unknown apps" its release waits in pending. */
    private fun installStarted() = until { AppUpdater.pending }.also { AppUpdater.pending = null }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun startLoadsHomeShowsGearByPrefsAndRestoresHistory() {
        start()
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
        assertFalse(gearShown())

        val watch = "https://site.example/watch?v=1"
        shadowOf(web).pushEntryToHistory(MainActivity.HOME)
        shadowOf(web).pushEntryToHistory(watch)
        controller.recreate()
        activity = controller.get() as MainActivity
        web = activity.findViewById(R.id.web)
        assertEquals(watch, web.url)
        assertEquals(watch, shadowOf(web).lastLoadedUrl)

        prefs.showGear = true
        start()
        assertTrue(gearShown())
    }

    @Test fun linksStayOnSiteHostsOverHttpsElseOpenOutsideAndApkLinksInstall() {
        start()
        val client = shadowOf(web).webViewClient
        for (url in listOf("https://site.example/a", "https://www.site.example/", "https://mirror.example/", "https://www.mirror.example/b"))
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("http://site.example/", "https://other.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(url), opened.data)
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://site.example/app/evnovik.apk")))
        assertSame(AppUpdater.FALLBACK, installStarted())
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;scheme=evnovik;end")))
        installStarted()
    }

    @Test fun apkDownloadsStartTheInstallOtherFilesDoNot() {
        start()
        val downloads = shadowOf(web).downloadListener
        downloads.onDownloadStart("https://site.example/f/app.APK", "", "", "application/octet-stream", 5000)
        installStarted()
        downloads.onDownloadStart("https://site.example/get?id=7", "", "", "application/vnd.android.package-archive", 5000)
        installStarted()
        downloads.onDownloadStart("https://site.example/clip.mp4", "", "", "video/mp4", 5000)
        settle()
        assertNull(AppUpdater.pending)
    }

    @Test fun watchStateFromUrlOrPageDrivesRotationStatusBarAndKeepAwake() {
        prefs.cutout = "player"
        start()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation())
        assertTrue(statusBarShown())
        assertFalse(keptAwake())

        finished("https://site.example/?play=1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, orientation())
        assertFalse(statusBarShown())
        assertTrue(keptAwake())

        finished("https://site.example/")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation())
        assertTrue(statusBarShown())
        assertFalse(keptAwake())

        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://site.example/watch/42", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, orientation())

        finished("https://site.example/feed?play=0")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation())
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, orientation())
        assertTrue(keptAwake())
    }

    @Test fun fullscreenVideoAddsOneViewInLandscapeUntilHidden() {
        start()
        val chrome = shadowOf(web).webChromeClient
        val video = View(activity)
        var hidden = 0
        chrome.onShowCustomView(video) { hidden++ }
        assertSame(activity.findViewById(R.id.root), video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation())

        val second = View(activity)
        var secondHidden = false
        chrome.onShowCustomView(second, WebChromeClient.CustomViewCallback { secondHidden = true })
        assertTrue(secondHidden)
        assertNull(second.parent)

        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation())
    }

    @Test fun backLeavesFullscreenThenGoesBackThenFinishes() {
        start()
        val video = View(activity)
        shadowOf(web).webChromeClient.onShowCustomView(video) {}
        shadowOf(web).setCanGoBack(true)

        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(0, shadowOf(web).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun leavingWhileWatchingEntersPictureInPictureWhenOn() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        start()
        instrumentation.callActivityOnUserLeaving(activity)
        assertFalse(activity.isInPictureInPictureMode)

        finished("https://site.example/watch?v=1")
        prefs.pip = false
        instrumentation.callActivityOnUserLeaving(activity)
        assertFalse(activity.isInPictureInPictureMode)

        prefs.pip = true
        instrumentation.callActivityOnUserLeaving(activity)
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test fun rotationAndCutoutModes() {
        start()
        finished("https://site.example/watch?v=1")
        for ((rotation, wanted) in listOf("off" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "app" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)) {
            prefs.rotation = rotation
            controller.pause().resume()
            assertEquals(rotation, wanted, orientation())
        }
        for ((cutout, mode) in listOf(
            "full" to WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            "player" to WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            "safe" to WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER)) {
            prefs.cutout = cutout
            controller.pause().resume()
            assertEquals(cutout, mode, activity.window.attributes.layoutInDisplayCutoutMode)
        }
    }

    @Test fun pageBridgeHandsCallsToTheActivity() {
        start()
        val bridge = shadowOf(web).getJavascriptInterface("EvnovikApp") as EvnovikBridge
        bridge.playerLandscape()
        shadowOf(activity.mainLooper).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation())
        bridge.playerPortrait()
        shadowOf(activity.mainLooper).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation())

        bridge.reloadPage()
        shadowOf(activity.mainLooper).idle()
        assertEquals(1, shadowOf(web).reloadInvocations)

        bridge.openSettings()
        shadowOf(activity.mainLooper).idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        bridge.installUpdate()
        assertSame(AppUpdater.FALLBACK, installStarted())
    }
}
