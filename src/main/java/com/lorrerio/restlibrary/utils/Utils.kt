/*
 * Small shared helpers: the keyboard click sound, the default phone region, the notification of
 * the foreground services (channel "lorrerio") and the fade in / fade out of a view. Callable
 * from Java through JvmStatic.
 */
package com.lorrerio.restlibrary.utils

import android.app.Notification
import android.content.Context
import android.inputmethodservice.Keyboard
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.app.NotificationCompat
import java.util.Locale

object Utils {

    const val NOTIFICATION_CHANNEL_ID = "lorrerio"
    private const val DEFAULT_REGION = "IT"

    /**
     * Plays the system key sound that fits the key: space, return (enter or done), delete, or the
     * standard click for every other key.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun playClick(keyCode: Int, context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: return
        when (keyCode) {
            32 -> am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR)
            10, Keyboard.KEYCODE_DONE -> am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN)
            Keyboard.KEYCODE_DELETE -> am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE)
            else -> am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD)
        }
    }

    /**
     * The region that phone numbers typed without a prefix belong to, upper-case as libphonenumber
     * wants it: the SIM's country, else the network's, else the locale's, else Italy.
     */
    @JvmStatic
    fun resolveDefaultRegion(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val candidates = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
        val region = candidates.firstOrNull { !it.isNullOrBlank() && it.length == 2 }
        return (region ?: DEFAULT_REGION).uppercase(Locale.ROOT)
    }

    /**
     * The ongoing, silent notification of a foreground service, titled with the app's name, with
     * the given text when there is one.
     */
    @JvmStatic
    fun createNotification(context: Context, text: String?, icon: Int): Notification? {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        if (text != null) builder.setContentText(text)
        return builder.build()
    }

    /** Fades the view in over duration ms, starting after startOffset ms. */
    @JvmStatic
    fun createShowAnim(view: View, duration: Long, startOffset: Long) {
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = duration
        fadeIn.startOffset = startOffset
        fadeIn.fillAfter = true
        view.visibility = View.VISIBLE
        view.startAnimation(fadeIn)
    }

    /** Fades the view out over duration ms and leaves it invisible. */
    @JvmStatic
    fun createHideAnim(view: View, duration: Long) {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = duration
        fadeOut.fillAfter = true
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.INVISIBLE
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(fadeOut)
    }
}
