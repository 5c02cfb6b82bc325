/*
 * Drives a tablet screen that shows a placeholder until the shop is paired and then rotates cover
 * fragments every ten seconds in the container owned by MainHostView. StatusManager values steer
 * it. Pairing loads the shop's covers and starts the rotation. Losing internet brings back the
 * placeholder and reports lost presence. Shop readiness triggers standalone pairing and starts the
 * Ably service. All timed work is posted on mHandler, cancelled in onPause and posted again in
 * onResume, so covers only advance while the activity is in front. A broadcast refreshes the
 * covers, a long unhandled press opens settings, and the language switch cycles through the shop's
 * languages.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.dialogs.SettingsDialog
import com.lorrerio.attivitapp_tablet.ui.fragments.CoverFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.NotLinkedFragment
import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.Cover
import com.lorrerio.restlibrary.onboarding.OnBoardingActivity
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.utils.observe

class MainActivity : BaseActivity() {
    /**
     * Index of the cover that coversRunnable shows next; it wraps back to 0 after the last cover.
     */
    var coversCurrentIndex = 0
    /**
     * Set from CurrentShop.tablet_covers when pairing succeeds or when the cover-update broadcast
     * arrives.
     */
    private var covers: List<Cover>? = null

    /**
     * Hosts the fragment container and forwards unhandled presses.
     * Initialised in onCreate before any fragment transaction runs.
     */
    lateinit var host: MainHostView

    private var settingsDialog: SettingsDialog? = null

    /**
     * Cache of CoverFragment instances whose positions match indexes in covers, so a revisited
     * cover reuses its fragment; coverReceiver resets it to empty.
     */
    var converFragments: MutableList<CoverFragment> = ArrayList()

    /**
     * A press must be held this long, with no release in between, before mLongPressed runs.
     */
    private val SETTINGS_TIME: Long = 4000 // 4 secs to open setting dialog fragment

    /**
     * The pairing's wait for covers, kept so that the next pairing change or destroy cancels it.
     */
    private var coversRetry: Runnable? = null

    // Compose state for the snow effect — flipped on by the
    // isPaired/currentShop updater, rendered by MainPage.
    private var snowing by mutableStateOf(false)

    /**
     * Delay before checking whether a pay-first flow was left open.
     */
    private val PAY_FIRST_COVER_DELAY = 300L

    /**
     * Posted shortly after each resume; if PayFirstFlow still reports an opened screen, that flow
     * is closed without a customer.
     */
    private val payFirstCoverCheck = Runnable {
        val progress = PayFirstFlow.current
        if (isMyResumed && progress != null && progress.screenOpened) {
            Logger.info("Pay First flow ended without a customer, pending_id=${progress.pendingId}")
            PayFirstFlow.endWithoutCustomer(this)
        }
    }

    /**
     * A new dialog is built on every long press and kept in settingsDialog so that pairing can
     * dismiss it; it is shown only while resumed and while the fragment manager is alive.
     */
    private val mLongPressed = Runnable {
        settingsDialog = SettingsDialog()
        if (!supportFragmentManager.isDestroyed && isMyResumed) {
            settingsDialog?.show(supportFragmentManager, "setting_dialog_fragment")
        }
    }

    /**
     * Self-reposting ten-second tick. With 3 covers and index 1 it shows cover 1 (index becomes
     * 2), then cover 2 (index 3 wraps to 0), then cover 0, and so on until removeCallbacks stops
     * it.
     */
    val coversRunnable: Runnable = object : Runnable {
        override fun run() {
            if (coversCurrentIndex < covers!!.size) {
                showCover(coversCurrentIndex)
            }
            coversCurrentIndex++
            if (coversCurrentIndex >= covers!!.size) {
                coversCurrentIndex = 0
            }

            mHandler.postDelayed(this, 10000)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // host must exist before setContent, because MainPage renders it, and before
        // showNotlinked, because replaceFragment reads host.fragmentContainer.
        host = MainHostView(this, this::onUnhandledPress)
        // Compose content: the main page with the fragment container and the snow effect.
        setContent {
            LorrerioTheme {
                MainPage(host, snowing)
            }
        }
        // The NFC flag is set only when mNfcAdapter is non-null.
        mNfcAdapter?.let { StatusManager.updateIsNfc(true) }
        // The placeholder is shown first; the isPaired observer replaces it with covers.
        showNotlinked()
        if (StatusManager.isAuthenticated(this)) {

            // Authentication failures are only logged; the success token is ignored here, because
            // the Ably service receives its token from currentShopData instead.
            LoginHandler.getInstance(this, true).setAuthCallback(object :
                GenericCallback<String> {
                override fun failure(error_code: Int?, message: String?) {
                    Logger.info(("LoginHandler auth failure: code=$error_code message=$message"))
                }

                override fun success(ablyToken: String) {
                }
            })
        } else {
            // Unauthenticated devices go to onboarding and this activity finishes.
            val startMIntent = Intent(this, OnBoardingActivity::class.java)
            startActivity(startMIntent)
            finish()
        }

        // On pairing, rotation stops, any open settings dialog closes and the container fades out
        // over 500 ms. The first cover is swapped in after the fade, and the rotation is scheduled
        // ten seconds later. Each change first cancels the wait for covers that a pairing before it
        // left running.
        StatusManager.isPaired.observe(this) { status ->
            coversRetry?.let(mHandler::removeCallbacks)
            if (status == true) {
                covers = StatusManager.currentShopData.value?.tablet_covers
                mHandler.removeCallbacks(coversRunnable)
                Utils.createHideAnim(host.fragmentContainer, 500)

                settingsDialog?.let { if (it.isVisible) it.dismiss() }
                // The 500 ms delay matches the hide animation, so the fragment swap happens while
                // the container is invisible.
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        Logger.info("isPaired covers size=${covers?.size}")
                        if (covers?.isNotEmpty() == true) {
                            mHandler.postDelayed(coversRunnable, 10000)
                            val fragment = CoverFragment.newInstance(covers!![0])
                            // A fresh cache, as in coverReceiver: positions keep matching cover
                            // indexes when covers arrived meanwhile or the device pairs again.
                            converFragments = arrayListOf(fragment)
                            replaceFragment(fragment)
                            // Moves the index past cover 0, which is already on screen, so the
                            // first rotation tick shows the next cover.
                            coversCurrentIndex = 1
                        } else {
                            // Covers not loaded yet: retry later
                            mHandler.postDelayed(this, 5000)
                        }
                        // Runs on every attempt, including retries while covers are still empty.
                        Utils.createShowAnim(host.fragmentContainer, 1000, 100)
                        if (StatusManager.currentShopData.value?.is_christmas ==
                            true
                        ) {
                            // The snow effect is only switched on here, for shops flagged
                            // is_christmas.
                            snowing = true
                        }
                    }
                }.also { coversRetry = it }, 500)
                // Records that the app has been through pairing at least once.
                putFirstTimeApp()
            } else {
                showNotlinked()
            }
        }

        // When internet returns, the device tries standalone pairing. When it is lost, the Wi-Fi
        // check runs, the placeholder returns and presence is reported lost.
        StatusManager.isInternetAvailable.observe(this) { internetConnection ->
            if (internetConnection == true) {
                pairStandaloneDevice()
            } else {
                checkWifi()
                showNotlinked()
                // Compared with != false, so a paired state that is still null also reports lost
                // presence.
                if (StatusManager.isPaired.value != false) {
                    TabletDataHandler.getInstance(this).presenceLost()
                }
            }
        }

        // Readiness retries pairing and starts the Ably service, unless isAblyConnected is already
        // true; null counts as not connected.
        StatusManager.isShopReady.observe(this) { ready ->
            if (ready == true) {
                pairStandaloneDevice()
            }
            if (ready == true && StatusManager.isAblyConnected.value != true) {
                val intent = Intent(this, TabletAblyService::class.java)
                // Assumes currentShopData is set whenever isShopReady is true.
                startService(intent.putExtra("ablyToken", (StatusManager.currentShopData.value!!).ablyToken))
            }

        }
        // Not exported, so only broadcasts sent from within the app reach coverReceiver.
        ContextCompat.registerReceiver(this, coverReceiver, IntentFilter("ACTION_TABLET_COVER_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun pairStandaloneDevice() {
        // All four conditions must hold, and a null isPaired counts as unpaired. This method is
        // called from both the internet and readiness observers, so whichever condition becomes
        // true last triggers newPresence.
        if (StatusManager.currentShopData.value?.isStandaloneDevice == true && StatusManager.isShopReady.value == true && StatusManager.isInternetAvailable.value == true && StatusManager.isPaired.value != true) {
            TabletDataHandler.getInstance(this).newPresence()
        }

    }

    /**
     * Rebuilds the fragment cache and puts cover 0 on screen directly. Setting the index to 1
     * makes the next tick of the existing rotation show cover 1; the timer itself is not
     * restarted.
     */
    private val coverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (StatusManager.currentShopData.value != null) {
                covers = StatusManager.currentShopData.value!!.tablet_covers
                converFragments = ArrayList()
                if (StatusManager.isPaired.value == true && covers?.isNotEmpty() == true) {
                    val fragment = CoverFragment.newInstance(
                        covers!![0],
                    )
                    converFragments.add(fragment)
                    replaceFragment(fragment)
                    coversCurrentIndex = 1
                }
            }

        }
    }

    private fun checkWifi() {
        // The dialog's only button opens the system wireless settings.
        if (NetworkInfos.getInstance().shouldEnabledWifi()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.wifi_disable_error)
                .setTitle(R.string.wifi_disable_error_title)
                .setPositiveButton(R.string.wifi_disable_error_button) { dialog, id ->
                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }
            builder.create().show()
        }
    }



    override fun onResume() {
        super.onResume()
        PermissionsStatusManager.updateAllStatuses(this)

        if (StatusManager.isPaired.value == true && covers?.isNotEmpty() == true) {
            // The rotation is removed before posting, so a resume never leaves two ticks running;
            // the first tick after resuming comes a full ten seconds later.
            mHandler.removeCallbacks(coversRunnable)
            mHandler.postDelayed(coversRunnable, 10000)
        }

        // Close a pay-first flow still left open shortly after resuming
        mHandler.removeCallbacks(payFirstCoverCheck)
        mHandler.postDelayed(payFirstCoverCheck, PAY_FIRST_COVER_DELAY)
    }
    override fun onPause() {
        super.onPause()
        // Both timers stop while paused, so no fragment transaction is attempted in the
        // background.
        mHandler.removeCallbacks(coversRunnable)
        mHandler.removeCallbacks(payFirstCoverCheck)
    }

    override fun onDestroy() {
        unregisterReceiver(coverReceiver)
        coversRetry?.let(mHandler::removeCallbacks)
        super.onDestroy()
    }

    fun showNotlinked() {
        // The rotation is stopped first so that a pending tick cannot add a cover on top of the
        // placeholder; coversCurrentIndex is left as it is.
        mHandler.removeCallbacks(coversRunnable)

        replaceFragment(NotLinkedFragment.newInstance())
    }

    /**
     * Commits with commitAllowingStateLoss because callers include observers and the broadcast
     * receiver, which can run after state is saved, where commit() would throw.
     */
    fun replaceFragment(fragment: androidx.fragment.app.Fragment) {
        val fragmentContainer = host.fragmentContainer
        // Fast path: the container is already attached to the hierarchy.
        if (fragmentContainer.isAttachedToWindow) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_fragment_view, fragment)
                .commitAllowingStateLoss()
            return
        }
        // Defer the transaction until the container attaches to the window.
        fragmentContainer.addOnAttachStateChangeListener(
            object : android.view.View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: android.view.View) {
                    // The listener removes itself, so each deferred replacement runs once, on the
                    // first attach.
                    fragmentContainer.removeOnAttachStateChangeListener(this)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_fragment_view, fragment)
                        .commitAllowingStateLoss()
                }

                override fun onViewDetachedFromWindow(v: android.view.View) = Unit
            }
        )
    }

    fun showCover(coverIndex: Int) {
        // Looks up the cached fragment first; the guard below resets the index to 0 and skips when
        // the index is beyond covers.
        var convertFragment = converFragments.getOrNull(coverIndex)
        if (!(covers!!.size > coverIndex && converFragments.size >= coverIndex)) {
            coversCurrentIndex = 0
            return
        }

        if (convertFragment == null) {
            convertFragment = CoverFragment.newInstance(
                covers!![coverIndex],
            )
            // Inserts the fragment at its own index so that cache positions keep matching cover
            // indexes.
            converFragments.add(coverIndex, convertFragment)

        }
        // The transaction uses plain commit(), so it runs only while resumed.
        if (!supportFragmentManager.isDestroyed && isMyResumed) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setReorderingAllowed(true)
            fragmentTransaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out
            )
            // Covers are hidden and shown rather than replaced, so fragments added once stay in
            // the container. A first visit hides the previous cover and adds the new one.
            if (!convertFragment.isAdded) {
                if (coverIndex > 0) {
                    fragmentTransaction.hide(converFragments[coverIndex - 1])
                }
                fragmentTransaction.add(
                    R.id.main_fragment_view,
                    convertFragment
                )

            } else {
                // For index 0 the hidden fragment is the last one cached. For example, with 3
                // cached covers, showing 0 hides converFragments[2].
                fragmentTransaction.hide(converFragments.get((if (coverIndex > 0) coverIndex else converFragments.size) - 1))
                fragmentTransaction.show(convertFragment)

            }
            fragmentTransaction.commit()
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Preferences
    ///////////////////////////////////////////////////////////////////////////////////////
    fun onUnhandledPress(pressed: Boolean) {
        // A press schedules the settings dialog, and a release cancels it, so only a press held
        // for SETTINGS_TIME opens it.
        if (pressed) {
            mHandler.postDelayed(mLongPressed, SETTINGS_TIME)
        } else {
            mHandler.removeCallbacks(mLongPressed)
        }
    }

    private fun putFirstTimeApp() {
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = mPrefs.edit()
        editor.putBoolean("first_time_app", false)
        editor.apply()
    }

    fun onLanguageSwitch(): String {
        val currentLocale = LocaleHelper.getLocale(this)
        var nextLocaleIndex =
            StatusManager.currentShopData.value?.languages?.indexOf(currentLocale)
        val max = StatusManager.currentShopData.value?.languages?.let { it.size - 1 }
        if (nextLocaleIndex == max) {
            nextLocaleIndex = -1
        }
        val localeToChange = StatusManager.currentShopData.value!!.languages!![nextLocaleIndex!! + 1]!!

        val fadeOut: Animation = AlphaAnimation(1f, 0f)
        fadeOut.setInterpolator(AccelerateInterpolator())
        fadeOut.duration = 700
        // Constructed with false, so the fade keeps its own AccelerateInterpolator.
        val animation = AnimationSet(false)
        animation.addAnimation(fadeOut)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The locale changes at 650 ms, just before the 700 ms fade ends, so the switch
                // happens while the content is almost invisible.
                mHandler.postDelayed({
                    LocaleHelper.setLocale(this@MainActivity, localeToChange)
                }, 650)
            }

            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        host.fragmentContainer.startAnimation(animation)
        // Returns the chosen locale at once, before it is applied.
        return localeToChange
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Save instance cut off
    ///////////////////////////////////////////////////////////////////////////////////////
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super drops the fragment state that super saved, so a recreated activity
        // restores no fragments and rebuilds its screen from StatusManager in onCreate.
        outState.clear()
    }
}
