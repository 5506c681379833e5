package co.evnovik.app.preview

import android.content.Context
import android.content.SharedPreferences

/** Persisted user preferences (simple wrapper over SharedPreferences). */
class Prefs(context: Context) {
    /**
     * Writes through the setters use apply(), which saves asynchronously.
     */
    private val p: SharedPreferences = context.getSharedPreferences("evnovik", Context.MODE_PRIVATE)

    var rotation: String
        get() = p.getString("rotation", "player") ?: "player"
        set(v) = p.edit().putString("rotation", v).apply()

    var cutout: String
        get() = p.getString("cutout", "full") ?: "full"
        set(v) = p.edit().putString("cutout", v).apply()

    var showGear: Boolean
        get() = p.getBoolean("show_gear", false)
        set(v) = p.edit().putBoolean("show_gear", v).apply()

    var pip: Boolean
        get() = p.getBoolean("pip", true)
        set(v) = p.edit().putBoolean("pip", v).apply()

    var keepAwake: Boolean
        get() = p.getBoolean("keep_awake", true)
        set(v) = p.edit().putBoolean("keep_awake", v).apply()

    var skippedUpdate: Int
        get() = p.getInt("skipped_update", 0)
        set(v) = p.edit().putInt("skipped_update", v).apply()

    // One-time migration: an unset or "safe" cutout becomes "full". Guarded by
    // a flag so it runs only once and never resets a later choice.
    init {
        // This flag makes the migration run once, so a later "safe" choice is never overwritten.
        if (!p.getBoolean("cutout_always_default", false)) {
            val stored = p.getString("cutout", null)
            if (stored == null || stored == "safe") {
                p.edit().putString("cutout", "full").apply()
            }
            // The flag is set whether or not the cutout value changed.
            p.edit().putBoolean("cutout_always_default", true).apply()
        }
    }
}
