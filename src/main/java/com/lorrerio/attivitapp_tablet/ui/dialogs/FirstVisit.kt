/*
 * Shows a full-screen, title-less dialog that greets the current user on a shop visit. It does
 * this by hosting a Compose page inside a FrameLayout that is passed to the base dialog fragment.
 * onCreateView reads the current user and shop, and builds the visit counter, greeting, privacy
 * text, fallback avatar and container color. It hands these to FirstVisitPage, along with
 * callbacks that open the privacy policy or dismiss the dialog. Dismissal then notifies the
 * hosting TappActivity.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

class FirstVisit : BaseDialogFragment() {
    override fun getTheme() = R.style.AnimatedDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A transparent background leaves only the Compose content visible, and hiding the system
        // bars makes the dialog full-screen; requestFeature has to run before the dialog's content
        // is installed, which is why this runs first.
        dialog!!.window!!.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
            WindowCompat.getInsetsController(this, decorView).hide(WindowInsetsCompat.Type.systemBars())
        }

        val context = requireContext()
        // Both lookups throw IllegalArgumentException when no user or shop data is present, so the
        // dialog must only be shown after both are loaded.
        val user = requireNotNull(CurrentUser.getInstance())
        val shop: CurrentShop = requireNotNull(StatusManager.currentShopData.value)

        // The counter shows the visit in progress, so a user with shop_visited 3 sees 4.
        val counter = htmlToAnnotatedString(String.format(getString(R.string.first_visit_counter), user.shop_visited + 1))
        val title = String.format(getString(greetingRes(user.shop_visited)), user.first_name)
        val privacy = privacyAnnotatedString(String.format(getString(R.string.first_visit_privacy), shop.name))
        val avatarUrl = user.avatar_url
        val fallback = defaultAvatar(user, avatarUrl)
        // The shop's custom primary color string is used when present; with no theme or no color
        // the fixed fallback color applies.
        val containerColor = shop.custom_theme?.primaryColor
            ?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: Color(0xFFEC720B)

        val composeView = ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not merely
            // when the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    // Starts from the cached avatar, then replaces it once the download completes
                    val avatarImage by produceState<ImageBitmap?>(avatarUrl?.let { AppImages.cached(it) }?.asImageBitmap(), avatarUrl) {
                        // With no URL the producer exits and the cached bitmap, or null, stays as
                        // the state.
                        if (avatarUrl.isNullOrEmpty()) return@produceState
                        // A failed load returns null, so the cached bitmap is kept rather than
                        // cleared.
                        value = AppImages.load(context, avatarUrl)?.asImageBitmap() ?: value
                    }
                    FirstVisitPage(
                        shop.name ?: "",
                        counter,
                        title,
                        privacy,
                        fallback,
                        avatarImage,
                        containerColor,
                        { WebDocumentDialog.show(requireActivity(), R.string.privacy_policy, shop.privacy_policy_url ?: "", true) },
                        { dismiss() },
                    )
                }
            }
        }
        // The Compose view is wrapped in a FrameLayout and passed to BaseDialogFragment's
        // onCreateView overload, whose result is returned.
        return super.onCreateView(FrameLayout(context).apply { addView(composeView) })

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as TappActivity?)?.dialogDismissed()
    }

    /**
     * A non-empty URL always gives the o avatar. Without one, f or m is chosen only when
     * isGenderNotBinary is true, depending on isFemale; otherwise o is used.
     */
    private fun defaultAvatar(user: CurrentUser, avatarUrl: String?): Int = if (!avatarUrl.isNullOrEmpty()) R.drawable.default_user_avatar_o else
        if (user.isGenderNotBinary) { if (user.isFemale) R.drawable.default_user_avatar_f else R.drawable.default_user_avatar_m } else R.drawable.default_user_avatar_o

    /**
     * Counts 2 to 17 each map to their own greeting; every other count, such as 0, 1 or 20, falls
     * back to title1.
     */
    private fun greetingRes(shopsVisited: Int) = when (shopsVisited) {
        2 -> R.string.first_visit_title2
        3 -> R.string.first_visit_title3
        4 -> R.string.first_visit_title4
        5 -> R.string.first_visit_title5
        6 -> R.string.first_visit_title6
        7 -> R.string.first_visit_title7
        8 -> R.string.first_visit_title8
        9 -> R.string.first_visit_title9
        10 -> R.string.first_visit_title10
        11 -> R.string.first_visit_title11
        12 -> R.string.first_visit_title12
        13 -> R.string.first_visit_title13
        14 -> R.string.first_visit_title14
        15 -> R.string.first_visit_title15
        16 -> R.string.first_visit_title16
        17 -> R.string.first_visit_title17
        else -> R.string.first_visit_title1
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String?) = FirstVisit().apply {
            arguments = Bundle().apply { putString("title", title) }
        }
    }
}
