/*
 * The app's language: setLocale stores the code in the default SharedPreferences ("locale"),
 * makes it the JVM default and applies it to the given context's and the application's
 * resources; getLocale reads the stored code, Italian ("it") until one is set. With no context
 * the JVM default language is answered.
 */
package com.lorrerio.restlibrary.utils

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

object LocaleHelper {

    private const val PREF_LOCALE = "locale"
    private const val DEFAULT_LANGUAGE = "it"

    @JvmStatic
    fun getLocale(context: Context?): String {
        if (context == null) return Locale.getDefault().language
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_LOCALE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }

    @JvmStatic
    fun setLocale(context: Context, language: String?) {
        val code = if (language.isNullOrEmpty()) DEFAULT_LANGUAGE else language
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PREF_LOCALE, code).apply()
        val locale = Locale(code)
        Locale.setDefault(locale)
        apply(context, locale)
        if (context.applicationContext !== context) apply(context.applicationContext, locale)
    }

    @Suppress("DEPRECATION")
    private fun apply(context: Context, locale: Locale) {
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
