/*
 * Chooses, saves and exposes the app's UI language as one of sixteen codes, and applies it to a
 * Context. init must run first: it reads the saved code or, on first launch, maps the device
 * locale to a supported code and saves it. setLanguage stores the code, marks onboarding done and
 * bumps a counter flow. getLocale and updateLocale turn the current code into a Locale and apply
 * it.
 */
package com.lanmevan.driverdayplanner.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Language manager
object LanguageManager {
    private const val PREFS_NAME = "schengen_settings"
    private const val KEY_LANGUAGE = "selected_language"
    private const val KEY_LANGUAGE_ONBOARDED = "language_onboarded"

    /**
     * Null until init; before then, reads return defaults and writes are dropped.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Holds "en" until init or setLanguage replaces it.
     */
    private val _currentLanguage = MutableStateFlow("en")
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()

    // Incremented on every language change
    private val _languageChanged = MutableStateFlow(0)
    val languageChanged: StateFlow<Int> = _languageChanged.asStateFlow()

    /**
     * Order matters because findCurrentLanguage falls back to the first entry, English.
     */
    val supportedLanguages = listOf(
        Language("en", "English", "English", "🇬🇧"),
        Language("de", "German", "Deutsch", "🇩🇪"),
        Language("fr", "French", "Français", "🇫🇷"),
        Language("es", "Spanish", "Español", "🇪🇸"),
        Language("it", "Italian", "Italiano", "🇮🇹"),
        Language("pt", "Portuguese", "Português", "🇵🇹"),
        Language("nl", "Dutch", "Nederlands", "🇳🇱"),
        Language("pl", "Polish", "Polski", "🇵🇱"),
        Language("ro", "Romanian", "Română", "🇷🇴"),
        Language("bg", "Bulgarian", "Български", "🇧🇬"),
        Language("hu", "Hungarian", "Magyar", "🇭🇺"),
        Language("sr", "Serbian", "Srpski", "🇷🇸"),
        Language("bs", "Bosnian", "Bosanski", "🇧🇦"),
        Language("hr", "Croatian", "Hrvatski", "🇭🇷"),
        Language("sq", "Albanian", "Shqip", "🇦🇱"),
        Language("sr-ME", "Montenegrin", "Crnogorski", "🇲🇪")
    )

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Load persisted language
        val saved = prefs?.getString(KEY_LANGUAGE, null)
        // A blank saved value counts as missing. The first-launch path saves the code but not the
        // onboarded flag, so hasLanguageOnboarded stays false until setLanguage or
        // markLanguageOnboarded runs.
        if (saved.isNullOrBlank()) {
            // First launch: default to device language
            val deviceLang = detectDeviceLanguageCode()
            _currentLanguage.value = deviceLang
            prefs?.edit()?.putString(KEY_LANGUAGE, deviceLang)?.apply()
        } else {
            _currentLanguage.value = saved
        }
    }

    fun setLanguage(code: String) {
        _currentLanguage.value = code
        // Persist
        prefs?.edit()?.apply {
            putString(KEY_LANGUAGE, code)
            putBoolean(KEY_LANGUAGE_ONBOARDED, true)
            apply()
        }
        // Notify observers
        _languageChanged.value = _languageChanged.value + 1
    }

    fun hasLanguageOnboarded(): Boolean {
        return prefs?.getBoolean(KEY_LANGUAGE_ONBOARDED, false) ?: false
    }

    fun markLanguageOnboarded() {
        prefs?.edit()?.putBoolean(KEY_LANGUAGE_ONBOARDED, true)?.apply()
    }

    fun useDeviceLanguage() {
        val code = detectDeviceLanguageCode()
        setLanguage(code)
    }

    fun getLocale(): Locale {
        val code = _currentLanguage.value
        val locale = when (code) {
            "sr-ME" -> Locale.forLanguageTag("sr-ME")
            else -> Locale.forLanguageTag(code)
        }
        // A tag that forLanguageTag cannot parse gives an empty language, which falls back to
        // English. For example, "sr-ME" gives language "sr" with region "ME".
        return if (locale.language.isNullOrBlank()) Locale.ENGLISH else locale
    }

    /**
     * Detects the device's system language and maps it to a supported app language code.
     */
    private fun detectDeviceLanguageCode(): String {
        val systemLocale = Locale.getDefault()
        // Lowercased so the checks below match any case. Only tags starting with "sr-me" match the
        // first branch; "sr-Latn-ME" falls through to "sr".
        val tag = systemLocale.toLanguageTag().lowercase()
        // Checks run top to bottom, so "sr-me" must come before "sr". For example, "de-AT" maps to
        // "de", and "ja-JP" maps to "en".
        return when {
            tag.startsWith("sr-me") -> "sr-ME"
            tag.startsWith("sr") -> "sr"
            tag.startsWith("bs") -> "bs"
            tag.startsWith("hr") -> "hr"
            tag.startsWith("sq") -> "sq"
            tag.startsWith("de") -> "de"
            tag.startsWith("fr") -> "fr"
            tag.startsWith("es") -> "es"
            tag.startsWith("it") -> "it"
            tag.startsWith("pt") -> "pt"
            tag.startsWith("nl") -> "nl"
            tag.startsWith("pl") -> "pl"
            tag.startsWith("ro") -> "ro"
            tag.startsWith("bg") -> "bg"
            tag.startsWith("hu") -> "hu"
            else -> "en"
        }
    }

    /**
     * A current code that is not in the list returns English.
     */
    fun findCurrentLanguage(): Language {
        return supportedLanguages.firstOrNull { it.code == _currentLanguage.value }
            ?: supportedLanguages.first()
    }

    /**
     * Updates the Activity's resources configuration
     * to match the selected language.
     */
    fun updateLocale(context: Context): Context {
        val locale = getLocale()
        // This changes the default locale for the whole process, not only for this context.
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)

        // This updates the passed context's resources in place and also returns a new context
        // built from the same configuration.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }
}
