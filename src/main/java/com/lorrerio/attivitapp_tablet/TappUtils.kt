/*
 * Opens the dialogs of the Tapp session and keeps the ones the activity asks about (email,
 * birthday, wallet, giftcard request, profile settings), so that TappActivity can hold its
 * inactivity timeout while one of them is visible. A dialog already added is not opened twice.
 * The static helpers show the red error pill over any screen and open the subscription dialog.
 */
package com.lorrerio.attivitapp_tablet

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.attivitapp_tablet.ui.dialogs.Birthday
import com.lorrerio.attivitapp_tablet.ui.dialogs.EmailNotExistsDialog
import com.lorrerio.attivitapp_tablet.ui.dialogs.FirstVisit
import com.lorrerio.attivitapp_tablet.ui.dialogs.GiftcardCreated
import com.lorrerio.attivitapp_tablet.ui.dialogs.ProfileSettings
import com.lorrerio.attivitapp_tablet.ui.dialogs.Promo
import com.lorrerio.attivitapp_tablet.ui.dialogs.SetEmail
import com.lorrerio.attivitapp_tablet.ui.dialogs.Subscription
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletRequest
import com.lorrerio.attivitapp_tablet.ui.showAsPill
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.restlibrary.model.User
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger

class TappUtils private constructor() {

    /** The email dialog on screen: EmailNotExistsDialog or SetEmail. */
    var emailDialog: DialogFragment? = null
    var birthDialog: Birthday? = null
    var walletFragment: WalletRequest? = null
    var giftcardRequestFragment: WalletRequest? = null
    var profileSettings: ProfileSettings? = null
    var firstVisit: FirstVisit? = null
    private var promo: Promo? = null
    private var giftcardCreated: GiftcardCreated? = null

    fun showProfileSettings(act: FragmentActivity) {
        if (profileSettings?.isAdded == true) return
        profileSettings = ProfileSettings.newInstance().also { it.show(act.supportFragmentManager, "fragment_profile_settings") }
    }

    /**
     * The email-missing dialog; the session timeout is re-armed once it is on screen, the longer
     * one while it shows (checked tells whether the visit was already checked in).
     */
    fun showEmailNotExtitsDialog(act: FragmentActivity, checked: Boolean) {
        if (emailDialog?.isAdded == true) return
        emailDialog = EmailNotExistsDialog().also { it.showNow(act.supportFragmentManager, "fragment_email_not_exists") }
        (act as? TappActivity)?.armTimeout(checked)
    }

    /** The set-email dialog; fromNoBenefits tells that the user's benefits wait for an email. */
    fun showSetEmailDialog(act: FragmentActivity, fromNoBenefits: Boolean) {
        if (emailDialog?.isAdded == true) return
        emailDialog = SetEmail.newInstance(fromNoBenefits).also { it.show(act.supportFragmentManager, "fragment_set_email") }
    }

    /**
     * The birthday dialog. The date typed is saved on the server and on the current user, then
     * handed (as null) to the profile callback, which refreshes an open profile page. Outside the
     * profile, the session timeout is re-armed once the dialog is on screen.
     */
    fun showBirthdayDialog(act: FragmentActivity, fromProfile: Boolean) {
        if (birthDialog?.isAdded == true) return
        val dialog = Birthday.newInstance(fromProfile)
        dialog.setBirthdayListener(object : GenericCallback<Any?> {
            override fun success(t: Any?) {
                saveBirthday(act, t as String)
            }

            override fun failure(error_code: Int?, message: String?) {}
        })
        birthDialog = dialog
        dialog.showNow(act.supportFragmentManager, "fragment_birthday")
        if (!fromProfile) (act as? TappActivity)?.armTimeout()
    }

    private fun saveBirthday(act: Activity, date: String) {
        val currUser = CurrentUser.getInstance() ?: return
        val user = User()
        user.birthday = date
        RestClient.getInstance().postUser(currUser.id, user, object : GenericCallback<GenericError<*>?> {
            override fun success(t: GenericError<*>?) {
                currUser.birthday = date
                currUser.profileCallback?.success(null)
            }

            override fun failure(error_code: Int?, message: String?) {
                Logger.info("saveBirthday failed: $error_code $message")
                showSnackBarError(act, act.window.decorView, SNACKBAR_DURATION, R.string.error_generic)
            }
        })
    }

    fun showFirstVisitDialog(act: FragmentActivity) {
        if (firstVisit?.isAdded == true) return
        firstVisit = FirstVisit.newInstance(null).also { it.show(act.supportFragmentManager, "fragment_first_visit") }
    }

    fun showPromoDialog(act: FragmentActivity) {
        if (promo?.isAdded == true) return
        promo = Promo.newInstance(null).also { it.show(act.supportFragmentManager, "fragment_promo") }
    }

    fun showGiftcardCreated(act: FragmentActivity) {
        if (giftcardCreated?.isAdded == true) return
        giftcardCreated = GiftcardCreated.newInstance().also { it.show(act.supportFragmentManager, "fragment_giftcard_created") }
    }

    /** The wallet of a user who has one: the balance summary first. */
    fun showWallet(act: FragmentActivity) = showWalletDialog(act, existing = true, giftcard = false)

    /** The wallet top-up of a user with no wallet yet: straight to the amounts. */
    fun showWalletRequest(act: FragmentActivity) = showWalletDialog(act, existing = false, giftcard = false)

    fun showGiftcardRequest(act: FragmentActivity) = showWalletDialog(act, existing = false, giftcard = true)

    private fun showWalletDialog(act: FragmentActivity, existing: Boolean, giftcard: Boolean) {
        val shown = if (giftcard) giftcardRequestFragment else walletFragment
        if (shown?.isAdded == true) return
        val dialog = WalletRequest.newInstance()
        dialog.arguments = (dialog.arguments ?: android.os.Bundle()).apply {
            putBoolean("existing", existing)
            putBoolean("giftcard", giftcard)
        }
        if (giftcard) giftcardRequestFragment = dialog else walletFragment = dialog
        dialog.show(act.supportFragmentManager, if (giftcard) "fragment_giftcard_request" else "fragment_wallet")
    }

    companion object {
        private const val SNACKBAR_DURATION = 10000
        private var instance: TappUtils? = null

        @JvmStatic
        fun getInstance(): TappUtils = instance ?: TappUtils().also { instance = it }

        /** The red error pill with the message of resId, over view, for duration ms. */
        @JvmStatic
        fun showSnackBarError(activity: Activity?, view: View?, duration: Int, @StringRes resId: Int) {
            showSnackBarError(activity, view, resId, duration, null)
        }

        /** As above, with a callback told when the pill is dismissed. */
        @JvmStatic
        fun showSnackBarError(activity: Activity?, view: View?, @StringRes resId: Int, duration: Int, callback: Snackbar.Callback?) {
            if (activity == null || activity.isDestroyed || view == null) return
            val snackbar = Snackbar.make(view, "", duration)
            if (callback != null) snackbar.addCallback(callback)
            snackbar.showAsPill(activity.getString(resId), R.drawable.alert_vector)
        }

        @JvmStatic
        fun showSubscriptionDialog(activity: AppCompatActivity, product: SubscriptionProduct?) {
            if (product == null) return
            Subscription.newInstance(product).show(activity.supportFragmentManager, "fragment_subscription")
        }
    }
}
