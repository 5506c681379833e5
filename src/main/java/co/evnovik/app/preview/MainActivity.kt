/*
 * Hosts the site in a full-screen WebView and keeps orientation, status-bar visibility, cutout
 * padding and the screen-on flag in step with stored preferences and with whether a video is being
 * watched. Three pieces of state drive those decisions: customView from the chrome client's
 * fullscreen callbacks, pageIsWatch from URL and DOM checks after each navigation, and
 * playerWantsLandscape. Each change to them is followed by applyWindow, applyRotation and
 * applyKeepAwake, which re-read Prefs every time, so settings saved elsewhere take effect on the
 * next onResume. Links to other hosts leave the app, and package downloads are handed to
 * AppUpdater.
 */
package co.evnovik.app.preview

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible

/**
 * MainActivity — WebView host for the site, with fullscreen video,
 * rotation, display-cutout and keep-awake handling driven by the user's
 * preferences and by whether a video is being watched.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Loaded only on a fresh start; after recreation the saved WebView state is restored
         * instead.
         */
        const val HOME = "https://site.example/"
        /**
         * setupWeb appends a token carrying the build's version name to this base string.
         */
        private const val DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/128.0.0.0 Mobile Safari/537.36"
    }

    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var gear: ImageButton
    /**
     * Never cached into fields; each apply method reads the current stored value.
     */
    private lateinit var prefs: Prefs

    // Fullscreen video handling
    private var customView: View? = null
    /**
     * Must be told when fullscreen ends; it is invoked and cleared together with customView in
     * hideCustomView.
     */
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    // True when the loaded page is a watch page (from its URL or DOM).
    private var pageIsWatch = false
    // True while the player asks for landscape.
    private var playerWantsLandscape = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before applyWindow and setupWeb, which both read preferences.
        prefs = Prefs(this)

        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        web = findViewById(R.id.web)
        gear = findViewById(R.id.gear)

        // Views must be found first, since applyWindow reads web.url through watching() and calls
        // root.requestApplyInsets.
        applyWindow()
        setupWeb()

        gear.setOnClickListener { openSettings() }
        refreshGear()

        applyRotation()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // Leaving fullscreen takes priority over page history, and the activity
                    // finishes only when neither applies.
                    customView != null -> hideCustomView()
                    web.canGoBack() -> web.goBack()
                    else -> finish()
                }
            }
        })

        // Returning the insets unconsumed lets children still see them; applyWindow triggers this
        // listener again through requestApplyInsets, so padding follows every mode change.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            applyCutoutPadding(insets)
            insets
        }

        if (savedInstanceState == null) web.loadUrl(HOME) else web.restoreState(savedInstanceState)

        // Delayed 2.5 seconds after creation, so the check runs once the first layout and page
        // load have started.
        root.postDelayed({ AppUpdater(this).check(false) }, 2500)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Re-applied here because the settings screen may have changed rotation, cutout, gear or
        // keep-awake values while this activity was paused.
        applyWindow()
        applyRotation()
        refreshGear()
        applyKeepAwake()
        AppUpdater(this).resumeIfNeeded()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear while focus is elsewhere, so they are hidden again whenever focus
        // returns.
        if (hasFocus) hideSystemBars()
    }

    fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * Has an effect only in "player" rotation mode, because applyRotation ignores this flag for
     * "off" and "app".
     */
    fun playerLandscape() {
        playerWantsLandscape = true
        applyRotation()
    }

    fun playerPortrait() {
        playerWantsLandscape = false
        applyRotation()
    }

    fun reloadPage() { web.reload() }

    fun installUpdate() { AppUpdater(this).installLatest() }

    /** Is the user currently watching a video? (page state OR URL state). */
    private fun watching(): Boolean =
        customView != null || pageIsWatch || watchingFromUrl(web.url)

    /** Apply the chosen rotation strategy. */
    private fun applyRotation() {
        // Any unrecognised value falls into the "player" branch. Example in "player" mode, with no
        // fullscreen view and no landscape request: a URL such as /watch/42 gives SENSOR, while
        // the home page gives PORTRAIT.
        val wanted = when (prefs.rotation) {
            "off" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "app" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> { // "player"
                when {
                    customView != null -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    playerWantsLandscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    watching() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
        // Assigned only on change, because setting requestedOrientation can reconfigure the
        // activity even when the value is the same.
        if (requestedOrientation != wanted) requestedOrientation = wanted
    }

    /** Pull state from the live page's DOM + the URL, then update. */
    private fun syncFromPage(url: String? = web.url) {
        val fromUrl = watchingFromUrl(url)
        // The URL result is applied at once so the UI reacts without waiting for the asynchronous
        // script; the DOM result refines it in the callback.
        pageIsWatch = fromUrl
        applyWindow()
        applyRotation()
        applyKeepAwake()
        if (!::web.isInitialized) return
        // The script returns a JSON boolean as a string, so the callback tests for "true"; any
        // exception inside the page yields false.
        web.evaluateJavascript(
            "(function(){try{return !!(document.body&&document.body.classList.contains('page-watch'))}catch(e){return false}})()"
        ) { result ->
            val dom = result?.contains("true") == true
            // Combined with OR, so a watch URL still counts even when the body lacks the class.
            pageIsWatch = fromUrl || dom
            applyWindow()
            applyRotation()
            applyKeepAwake()
        }
    }

    private fun watchingFromUrl(url: String?): Boolean {
        if (url == null) return false
        return try {
            val u = Uri.parse(url)
            val play = u.getQueryParameter("play")
            // Example: ?play=1 or ?play=abc returns true; ?play=0, ?play=false or a missing
            // parameter falls through to the path check.
            if (!play.isNullOrEmpty() && play != "false" && play != "0") return true
            val path = u.path ?: return false
            // A substring test, so /watch/123 and also /watchlist both count as watching.
            path.contains("/watch")
        } catch (e: Exception) {
            // If parsing throws, plain substring checks on the raw URL decide instead.
            url.contains("play=") || url.contains("/watch")
        }
    }

    /* ──────────────── Window / system UI / cutout ──────────────── */

    /**
     * Apply window insets handling.
     *
     * The app draws edge-to-edge behind transparent system bars. In "full"
     * and "player" cutout modes the window extends into the short-edge
     * cutout; otherwise it never does.
     */
    private fun applyWindow() {
        // Lets the content draw behind the system bars; applyCutoutPadding then decides how much
        // to pad.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later this stops the system adding a contrast scrim behind the
                // transparent navigation bar.
                window.isNavigationBarContrastEnforced = false
            }
        }

        // Cutout mode: "full" and "player" use the short-edge cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = when (prefs.cutout) {
                "full", "player" ->
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else ->
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }
            // The attributes must be assigned back for the window to apply the new cutout mode.
            window.attributes = attrs
        }

        // Bar visibility and keep-awake both depend on watching(), so they are recomputed with
        // every window update.
        hideSystemBars()
        applyKeepAwake()
        root.requestApplyInsets()
    }

    /**
     * Decide whether the status bar is hidden; the navigation bar is always hidden.
     *
     * The status bar is hidden in "full" mode, in "player" mode while
     * watching, and whenever a fullscreen video is shown.
     */
    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Make the system bar icons follow the dark theme.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        // This must match the fullscreen test in applyCutoutPadding; otherwise the status bar
        // could be hidden while padding is still reserved for it, or the reverse.
        val hide = prefs.cutout == "full" ||
            (prefs.cutout == "player" && watching()) ||
            customView != null
        // Hidden bars can be brought back briefly with a swipe and then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        if (hide) controller.hide(WindowInsetsCompat.Type.statusBars())
        else controller.show(WindowInsetsCompat.Type.statusBars())

        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            if (hide) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * Pad the WebView clear of the status bar and the cutout unless the
     * status bar is hidden (fullscreen), in which case no padding is used.
     */
    private fun applyCutoutPadding(insets: WindowInsetsCompat) {
        val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val cutout = insets.displayCutout
        // Example: status bar top 80 px and cutout safe top 110 px give top padding maxOf(80, 110)
        // = 110; with no cutout the top padding is 80.
        val cutoutTop = cutout?.safeInsetTop ?: 0

        val fullscreen = prefs.cutout == "full" ||
            (prefs.cutout == "player" && watching()) ||
            customView != null

        // Zero padding lets the page draw under the cutout and the hidden status bar.
        if (fullscreen) {
            // Full edge-to-edge: the site draws under the cutout.
            web.setPadding(0, 0, 0, 0)
        } else {
            // Pad clear of the status bar and the cutout.
            web.setPadding(statusBar.left, maxOf(statusBar.top, cutoutTop), statusBar.right, 0)
        }
    }

    private fun applyKeepAwake() {
        // Keep the screen on while the user is actually watching (on the page or fullscreen).
        if (prefs.keepAwake && (watching() || customView != null)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Called on create and on every resume, so a changed preference shows or hides the button when
     * returning from settings.
     */
    private fun refreshGear() { gear.isVisible = prefs.showGear }

    /* ──────────────── WebView ──────────────── */

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWeb() {
        CookieManager.getInstance().setAcceptCookie(true)
        // The third-party cookie setting applies per WebView, so it needs this instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.setBackgroundColor(Color.BLACK)

        val s: WebSettings = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        // Lets videos start without a user tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.javaScriptCanOpenWindowsAutomatically = true
        s.setSupportMultipleWindows(false)
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.userAgentString = DEFAULT_UA +
            " EvnovikApp/${BuildConfig.VERSION_NAME}"

        // Pages reach the bridge as window.EvnovikApp.
        web.addJavascriptInterface(EvnovikBridge(this), "EvnovikApp")

        // Only package downloads are acted on; every other download is ignored.
        web.setDownloadListener { url, _, _, mime, _ ->
            if (isApkUrl(url) || (mime?.contains("android.package") == true)) {
                AppUpdater(this).installLatest()
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true stops the WebView from loading the URL; intent: links are also
                // sent to the updater.
                if (isApkUrl(url) || url.startsWith("intent:")) {
                    AppUpdater(this@MainActivity).installLatest()
                    return true
                }
                // Keep the site's own hosts in-app; open anything else externally.
                val host = request.url.host?.lowercase()
                val inApp = request.url.scheme.equals("https", ignoreCase = true) &&
                            (host == "site.example" ||
                             host == "www.site.example" ||
                             host == "www.mirror.example" ||
                             host == "mirror.example")
                if (!inApp) {
                    // If no app can handle the URL the exception is swallowed, and the navigation
                    // is still cancelled.
                    try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Each finished load re-evaluates watch state from both the URL and the DOM.
                syncFromPage(url)
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // Also catches URL changes recorded in history without a new page load finishing.
                syncFromPage(url)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customCallback = callback
                // Black background behind the fullscreen video.
                view.setBackgroundColor(Color.BLACK)
                root.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // applyWindow hides the status bar and removes padding because customView is now
                // set, and applyRotation switches to sensor landscape in "player" mode.
                playerWantsLandscape = true
                applyWindow()
                applyRotation()
            }
            override fun onHideCustomView() {
                hideCustomView()
            }
        }
    }

    private fun hideCustomView() {
        // Callable from the back handler as well as from the chrome client; state is cleared
        // before the window and rotation are recomputed.
        if (customView != null) root.removeView(customView)
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
        // Cleared so that applyRotation can return to portrait or sensor based on the page.
        playerWantsLandscape = false
        applyWindow()
        applyRotation()
    }

    // Picture-in-picture when the user leaves the app while watching.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Runs only with the pip preference on and a video being watched; a failure to enter
        // picture-in-picture is ignored.
        if (prefs.pip && watching()) {
            try {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        web.destroy()
        super.onDestroy()
    }

    private fun isApkUrl(url: String): Boolean {
        val u = url.lowercase()
        // Lower-cased first, so the match is case-insensitive; ".apk" anywhere in the URL,
        // including the query, counts.
        return u.contains(".apk") || u.contains("/app/evnovik.apk")
    }
}
