/*
 * Holds the theme's color strings and turns them into ARGB ints, deriving missing colors from the
 * primary one. The secondary, strong and on-color getters all read primaryColor, so a null primary
 * makes them throw unless an explicit value returns first. The companion's readableOn and
 * accentOnLight do the WCAG contrast work. Parcelable support writes and reads the four strings in
 * one fixed order.
 */
package com.lorrerio.restlibrary.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt

/**
 * Rappresentazione colori del tema.
 *
 * @property primaryColor Colore primario (es. "#FF5733"). Può essere null.
 * @property secondaryColor Colore secondario (es. "#FF5733"). Può essere null.
 * @property coin_image_url Immagine da recuperare da internet.
 */
data class CustomTheme(
    val primaryColor: String?,
    val secondaryColor: String?,
    val coin_image_url: String?,
    /**
     * Colore accento per toni “forti” su sfondo chiaro (testo su bottoni, evidenze).
     * Se null, usare [strongColorInt] che deriva da [primaryColorInt] scurendolo fino al contrasto WCAG.
     */
    val primaryColorStrong: String? = null,
) : Parcelable {

    /**
     * Colore primario con opacità ridotta (alpha 120).
     */
    fun getLowerOpacityColor(): Int? = primaryColor?.let {
        // Alpha 120 out of 255 leaves the color a little under half opaque.
        ColorUtils.setAlphaComponent(it.toColorInt(), 120)
    }

    /**
     * Converte la stringa `primaryColor` in un Int.
     * Lancia IllegalArgumentException se la stringa non è valida.
     */
    val primaryColorInt: Int get() = primaryColor!!.toColorInt()

    /**
     * Converte la stringa `secondaryColor` in un Int se non null.
     * Se null, calcola il colore secondario a partire da `primaryColor`
     * abbassando leggermente il valore V del colore HSV.
     */
    val secondaryColorInt: Int get() {
        secondaryColor?.let { return it.toColorInt() }
        // Throws NullPointerException here when both secondaryColor and primaryColor are null.
        val primaryInt = primaryColor!!.toColorInt()
        val hsv = FloatArray(3)
        Color.colorToHSV(primaryInt, hsv)
        // Riduce la luminosità del 20%
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    /**
     * Colore “forte” (es. testo bottone, icone) sfruttando il valore opzionale `primaryColorStrong`.
     * Se assente o non valido, rinforza il primario scurendolo in HSL fino a WCAG rispetto al bianco.
     */
    val strongColorInt: Int get() {
        // This is read only when primaryColorStrong is absent or invalid, so a given strong color
        // does not need a primary.
        val primary by lazy { primaryColorInt }
        // A blank or whitespace-only string counts as absent.
        val fromApi = primaryColorStrong?.trim()?.takeIf { it.isNotEmpty() }
        return if (fromApi != null) {
            try {
                fromApi.toColorInt()
            } catch (_: IllegalArgumentException) {
                accentOnLight(primary)
            }
        } else {
            accentOnLight(primary)
        }
    }

    /** Colore del testo su sfondo con primario (scuro o bianco, in base al primario). */
    val onPrimaryColorInt: Int get() = readableOn(primaryColorInt)

    /** Colore del testo su sfondo con secondario (scuro o bianco, in base al secondario). */
    val onSecondaryColorInt: Int get() = readableOn(secondaryColorInt)

    companion object {
        const val MIN_CONTRAST = 4.5
        const val MIN_CONTRAST_LARGE = 3.0
        const val DARK_ON_COLOR = 0xFF0B1F3A.toInt()

        // Android finds this static field to rebuild instances from a Parcel.
        @JvmField
        val CREATOR: Parcelable.Creator<CustomTheme> = Creator()

        /**
         * Calcola se è meglio usare testo scuro o bianco su uno sfondo dato.
         * @param background Colore ARGB
         * @param soglia Soglia di contrasto (predefinita MIN_CONTRAST = 4.5)
         */
        @JvmStatic
        @JvmOverloads
        fun readableOn(background: Int, soglia: Double = MIN_CONTRAST): Int {
            // Alpha is forced to opaque because calculateContrast rejects a translucent
            // background.
            val bg = ColorUtils.setAlphaComponent(background, 0xFF)

            // Contrasto con bianco/scuro
            val cWhite = ColorUtils.calculateContrast(Color.WHITE, bg)
            val cDark = ColorUtils.calculateContrast(DARK_ON_COLOR, bg)

            return when {
                // White wins whenever it meets the threshold, even if the dark color would
                // contrast more.
                cWhite >= soglia -> Color.WHITE      // preferisci bianco se rispetta la soglia
                // Below the threshold, the higher contrast wins, and ties go to white.
                cWhite >= cDark -> Color.WHITE
                else -> DARK_ON_COLOR
            }
        }

        /**
         * Scurisce gradualmente in HSL finché il contrasto con il bianco raggiunge WCAG AA.
         * Usato come fallback se `primaryColorStrong` è assente o non valido.
         */
        @JvmStatic
        fun accentOnLight(color: Int): Int {
            var c = ColorUtils.setAlphaComponent(color, 0xFF)
            // A color that already reaches 4.5:1 against white comes back only made opaque.
            if (ColorUtils.calculateContrast(c, Color.WHITE) >= MIN_CONTRAST) {
                return c
            }
            val hsl = FloatArray(3)
            ColorUtils.colorToHSL(c, hsl)
            // Lightness drops by 0.02 per step, so there are at most 50 iterations. For example,
            // an L of 0.6 tries 0.58, 0.56 and so on until the contrast passes.
            while (hsl[2] > 0f) {
                hsl[2] = (hsl[2] - 0.02f).coerceAtLeast(0f)
                c = ColorUtils.HSLToColor(hsl)
                if (ColorUtils.calculateContrast(c, Color.WHITE) >= MIN_CONTRAST) {
                    return c
                }
            }
            // Reached only if even zero lightness failed the contrast check.
            return DARK_ON_COLOR
        }
    }

    // region Parcelable implementation

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel, or the fields come back
        // swapped.
        dest.writeString(primaryColor)
        dest.writeString(secondaryColor)
        dest.writeString(coin_image_url)
        dest.writeString(primaryColorStrong)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<CustomTheme> {
        override fun createFromParcel(parcel: Parcel): CustomTheme = CustomTheme(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        )

        override fun newArray(size: Int): Array<CustomTheme?> = arrayOfNulls(size)
    }

    // endregion
}
