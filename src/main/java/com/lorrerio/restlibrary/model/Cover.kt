/*
 * One screen of the tablet's cover rotation: an image or a video, a title and a description with
 * German and Spanish overrides picked by LocaleHelper's locale, and the kind of content it
 * advertises (its badge).
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import android.os.Parcelable
import com.lorrerio.restlibrary.utils.LocaleHelper
import kotlinx.parcelize.Parcelize

@Parcelize
data class Cover(
    val id: String?,
    val type: CoverType?,
    val title: String?,
    val description: String?,
    val image_url: String?,
    val video_url: String?,
    val de: CoverTranslation? = null,
    val es: CoverTranslation? = null
) : Parcelable {

    fun getTitle(context: Context?): String? = translation(context)?.title ?: title

    fun getDescription(context: Context?): String? = translation(context)?.description ?: description

    private fun translation(context: Context?): CoverTranslation? =
        when (LocaleHelper.getLocale(context)) {
            "de" -> de
            "es" -> es
            else -> null
        }

    @Parcelize
    data class CoverTranslation(val title: String?, val description: String?) : Parcelable
}

/** What a cover advertises; the names are the server's values. */
enum class CoverType {
    custom, product, booster, campaign_event, campaign_promo, first_time_checkin, subscription
}
