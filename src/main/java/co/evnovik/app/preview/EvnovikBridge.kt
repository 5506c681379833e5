package co.evnovik.app.preview

import android.webkit.JavascriptInterface

/**
 * The page's window.EvnovikApp. The page calls on a background thread, so each call is handed on
 * to MainActivity on the UI thread.
 */
class EvnovikBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun openSettings() = activity.runOnUiThread { activity.openSettings() }

    @JavascriptInterface
    fun playerLandscape() = activity.runOnUiThread { activity.playerLandscape() }

    @JavascriptInterface
    fun playerPortrait() = activity.runOnUiThread { activity.playerPortrait() }

    @JavascriptInterface
    fun reloadPage() = activity.runOnUiThread { activity.reloadPage() }

    @JavascriptInterface
    fun installUpdate() = activity.runOnUiThread { activity.installUpdate() }
}
