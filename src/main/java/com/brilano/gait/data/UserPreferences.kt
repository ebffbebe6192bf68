package com.brilano.gait.data

import android.content.Context
import android.content.SharedPreferences
import com.brilano.gait.R
import java.util.UUID

/** Simple key-value preferences backed by a single SharedPreferences file. */
class UserPreferences(context: Context) {

    /**
     * Holding the application context keeps this object from holding an Activity alive.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Keep the screen on. Defaults to true. */
    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true)
        set(value) = prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()

    /** Turn on the anti-touch guard. Defaults to true. */
    var antiTouchEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANTI_TOUCH, true)
        set(value) = prefs.edit().putBoolean(KEY_ANTI_TOUCH, value).apply()

    /** Play the reference metronome. Defaults to true. */
    var metronomeEnabled: Boolean
        get() = prefs.getBoolean(KEY_METRONOME, true)
        set(value) = prefs.edit().putBoolean(KEY_METRONOME, value).apply()

    /** First-run guided-tutorial dismissal flag. */
    var tutorialSeen: Boolean
        get() = prefs.getBoolean(KEY_TUTORIAL_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_TUTORIAL_SEEN, value).apply()

    /** Whether the user has ever opened the anti-touch guard help. */
    var antiTouchHelpSeen: Boolean
        get() = prefs.getBoolean(KEY_ANTI_TOUCH_HELP_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_ANTI_TOUCH_HELP_SEEN, value).apply()

    /** Target beats-per-minute of the reference metronome. */
    var metronomeBpm: Int
        get() = prefs.getInt(KEY_METRONOME_BPM, DEFAULT_BPM)
        set(value) = prefs.edit().putInt(KEY_METRONOME_BPM, value).apply()

    /** Cloud ingest endpoint URL (defaults to the build's). */
    var cloudEndpoint: String
        get() = prefs.getString(KEY_CLOUD_ENDPOINT, "")?.takeIf { it.isNotBlank() }
            ?: appContext.getString(R.string.cloud_upload_endpoint)
        set(value) = prefs.edit().putString(KEY_CLOUD_ENDPOINT, value.trim()).apply()

    /** Cloud ingest token (defaults to the build's). */
    var cloudToken: String
        get() = prefs.getString(KEY_CLOUD_TOKEN, "")?.takeIf { it.isNotBlank() }
            ?: appContext.getString(R.string.cloud_upload_token)
        set(value) = prefs.edit().putString(KEY_CLOUD_TOKEN, value.trim()).apply()

    /** Whether the user has consented to upload recording data (persisted). */
    var uploadConsentGiven: Boolean
        get() = prefs.getBoolean(KEY_UPLOAD_CONSENT, false)
        set(value) = prefs.edit().putBoolean(KEY_UPLOAD_CONSENT, value).apply()

    /** Stable random per-install id, created and stored on first use. */
    val installId: String
        get() {
            // A blank stored id counts as missing and is replaced by a fresh UUID.
            prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
            val fresh = UUID.randomUUID().toString()
            // apply() updates the in-memory map at once and writes to disk later, so later reads
            // in this process return the same id.
            prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
            return fresh
        }

    /** Last-used subject fields, remembered so the recording form can prefill them. */
    fun lastSubject(): SubjectSnapshot = SubjectSnapshot(
        userName = prefs.getString(KEY_SUB_NAME, "") ?: "",
        gender = prefs.getString(KEY_SUB_GENDER, "") ?: "",
        age = prefs.getInt(KEY_SUB_AGE, 0),
        heightCm = prefs.getInt(KEY_SUB_HEIGHT, 0),
        healthStatus = prefs.getString(KEY_SUB_HEALTH, "") ?: "",
        conditionNote = prefs.getString(KEY_SUB_CONDITION, "") ?: "",
        phonePosition = prefs.getString(KEY_SUB_POSITION, "") ?: "",
    )

    /** Remember the subject fields for the next recording's prefill. */
    fun rememberSubject(snapshot: SubjectSnapshot) {
        // One editor writes all subject fields together, so a reader never sees a half-updated
        // subject.
        prefs.edit()
            .putString(KEY_SUB_NAME, snapshot.userName)
            .putString(KEY_SUB_GENDER, snapshot.gender)
            .putInt(KEY_SUB_AGE, snapshot.age)
            .putInt(KEY_SUB_HEIGHT, snapshot.heightCm)
            .putString(KEY_SUB_HEALTH, snapshot.healthStatus)
            .putString(KEY_SUB_CONDITION, snapshot.conditionNote)
            .putString(KEY_SUB_POSITION, snapshot.phonePosition)
            .apply()
    }

    companion object {
        /**
         * This is the fallback for metronomeBpm when nothing is stored. The setter enforces no
         * range, so any Int is kept as given.
         */
        const val DEFAULT_BPM = 30
        /**
         * Renaming the file starts from empty storage, so every setting reverts to its default and
         * installId is regenerated.
         */
        private const val PREFS_NAME = "pdgait_prefs"
        /**
         * Key strings are what is stored on disk. Renaming one orphans its saved value and
         * silently reverts that setting to its default.
         */
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_ANTI_TOUCH = "anti_touch"
        private const val KEY_METRONOME = "metronome"
        private const val KEY_TUTORIAL_SEEN = "tutorial_seen"
        private const val KEY_ANTI_TOUCH_HELP_SEEN = "anti_touch_help_seen"
        private const val KEY_METRONOME_BPM = "metronome_bpm"
        private const val KEY_CLOUD_ENDPOINT = "cloud_endpoint"
        private const val KEY_CLOUD_TOKEN = "cloud_token"
        private const val KEY_UPLOAD_CONSENT = "upload_consent_given"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_SUB_NAME = "subject_name"
        private const val KEY_SUB_GENDER = "subject_gender"
        private const val KEY_SUB_AGE = "subject_age"
        private const val KEY_SUB_HEIGHT = "subject_height"
        private const val KEY_SUB_HEALTH = "subject_health"
        private const val KEY_SUB_CONDITION = "subject_condition"
        private const val KEY_SUB_POSITION = "subject_position"
    }
}
