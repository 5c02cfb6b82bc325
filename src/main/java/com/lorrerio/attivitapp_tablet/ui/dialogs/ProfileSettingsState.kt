package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

/**
 * Stato snapshot del pannello profilo.
 */
data class ProfileSettingsState(
    val mode: ProfileMode = ProfileMode.HOME,

    // ── Header ──────────────────────────────────────────────────────────
    val firstName: String = "",
    /** Desinenza del saluto; di default "o". */
    val greetingSuffix: String = "o",
    val email: String? = null,
    val avatar: Bitmap? = null,
    val shopName: String = "",

    // ── Completamento ───────────────────────────────────────────────────
    val percent: Int = 0,
    /** Ring e bar partono, di default, dal valore di `percent`. */
    val ringPercent: Int = percent,
    val barPercent: Int = percent,

    // ── Alert ───────────────────────────────────────────────────────────
    val profileAlert: Boolean = false,
    val consentAlert: Boolean = false,
    val emailAlert: Boolean = false,
    val phoneAlert: Boolean = false,
    val birthdayAlert: Boolean = false,

    // ── Form ────────────────────────────────────────────────────────────
    val phone: String? = null,
    val birthday: String? = null,
    val gender: String? = null,
    val phoneLocked: Boolean = false,
    val emailLocked: Boolean = false,
    val phoneError: Boolean = false,

    // ── UI ──────────────────────────────────────────────────────────────
    val saving: Boolean = false,
    /** Mappa consent → granted. */
    val consents: Map<ProfileConsent, Boolean> = emptyMap(),

    val buttonColor: Color? = null,
    val buttonTextColor: Color = Color.White,

    /** True quando la tastiera di sistema è visibile. */
    val keyboardVisible: Boolean = false,
)
