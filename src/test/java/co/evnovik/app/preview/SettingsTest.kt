package co.evnovik.app.preview

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import co.evnovik.app.stubs.Launcher.Companion.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun choicesMadeInSettingsPersistAndMainAppliesThemOnResume() {
        Prefs(app).showGear = true
        val main = launch()
        val activity = main.get()
        val web = activity.findViewById<WebView>(R.id.web)
        shadowOf(web).webViewClient.onPageFinished(web, "https://site.example/watch?v=1")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        activity.findViewById<View>(R.id.gear).performClick()
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Version 2.0.4", settings.findViewById<TextView>(R.id.version).text)
        settings.findViewById<ViewGroup>(R.id.rotationBar).getChildAt(1).performClick()
        assertEquals(app.getString(R.string.rotate_app_hint), settings.findViewById<TextView>(R.id.rotationHint).text)
        settings.findViewById<ViewGroup>(R.id.cutoutBar).getChildAt(2).performClick()
        assertEquals(app.getString(R.string.cutout_safe_hint), settings.findViewById<TextView>(R.id.cutoutHint).text)
        for (id in listOf(R.id.keepAwake, R.id.pip, R.id.showGear)) settings.findViewById<SwitchCompat>(id).performClick()
        settings.findViewById<View>(R.id.back).performClick()
        assertTrue(settings.isFinishing)

        val prefs = Prefs(app)
        assertEquals(listOf("app", "safe", false, false, false),
            listOf(prefs.rotation, prefs.cutout, prefs.keepAwake, prefs.pip, prefs.showGear))
        main.resume()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.window.attributes.layoutInDisplayCutoutMode)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gear).visibility)
    }

    @Test fun cutoutMigratesUnsetOrSafeToFullOnce() {
        val raw = app.getSharedPreferences("evnovik", Context.MODE_PRIVATE)
        raw.edit().putString("cutout", "safe").commit()
        assertEquals("full", Prefs(app).cutout)
        Prefs(app).cutout = "safe"
        assertEquals("safe", Prefs(app).cutout)

        raw.edit().clear().commit()
        Prefs(app)
        assertEquals("full", raw.getString("cutout", null))
    }
}
