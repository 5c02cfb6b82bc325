/*
 * Shows a subscription offer in a dialog whose Compose content sits inside a FrameLayout.
 * newInstance stores the product in the arguments, and onCreate reads it back. onCreateView builds
 * the offer text from the shop's coins_per_euro, picks the theme colour, loads the image, and
 * wires the close and confirm actions. A main-looper handler closes the dialog after a timeout.
 * onDismiss cancels that timeout and uses the dismissed flag to decide whether
 * TappActivity.dialogDismissed is called.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.core.graphics.toColorInt
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.LocaleHelper

class Subscription : BaseDialogFragment() {
    lateinit var subProduct: SubscriptionProduct
    /**
     * Set true when the user closes the dialog, which makes onDismiss notify the activity. Confirm
     * and timeout reach onDismiss with it false, so they skip that call.
     */
    private var dismissed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key must match the one written by newInstance.
        subProduct = requireArguments().getSerializable("subProduct") as SubscriptionProduct
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // requestFeature only works before the window content is set, so it runs here before any
        // view is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE)

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        val context = requireContext()
        // Throws if the shop data has not been loaded yet.
        val shop = StatusManager.currentShopData.value!!
        val coinsPerEuro = shop.coins_per_euro
        val useTerms = LocaleHelper.getLocale(context) == "it"
        val (description, discount, free) = offerText(coinsPerEuro)
        // The free-offer wording is used only for the Italian locale and only when offerText
        // reports a free or discount offer.
        val subDescription = subscriptionDescription(description, discount, useTerms && free)
        // Uses the shop's custom primary colour when present, otherwise a fixed default.
        val color = shop.custom_theme?.primaryColor
            ?.let { Color(it.toColorInt()) }
            ?: Color(0xFFEC720B)

        val view = ComposeView(context)
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            LorrerioTheme {
                // The image stays null until loading finishes, and loading restarts if image_url
                // changes.
                val image by produceState<ImageBitmap?>(null, subProduct.image_url) {
                    value = loadImage(subProduct.image_url)
                }

                SubscriptionPage(subProduct.getName(context),
                    subDescription,
                    image,
                    color,
                    onCancel = {
                        dismissed = true
                        dismiss()
                    }, onConfirm = {
                    // On confirm, the subscription is sent and dismissed is reset to false, so
                    // onDismiss shows the confirmation instead of calling dialogDismissed.
                    val handler = TabletDataHandler.getInstance(context)
                    handler.sendSubscription(subProduct)
                    dismissed = false
                    dismiss()
                    (activity as TappActivity).showSubscriptionConfirm()
                })

            }
        }

        val layout = FrameLayout(context)
        layout.addView(view)

        // Close automatically after some time
        handler.postDelayed({
            val activity = activity
            // The timeout does nothing if the activity is gone, the dialog is hidden, or the user
            // already closed it.
            if (activity == null || activity.isDestroyed || !isVisible || dismissed)
                return@postDelayed

            dismissAllowingStateLoss()
        }, TappActivity.DIALOG_AUTOCONV_TIMEOUT)
        // With cancelling disabled, only the two actions or the timeout can close the dialog.
        isCancelable = false

        return super.onCreateView(layout)
    }

    /**
     * Integer division truncates the result. For the discount type with coins_per_product 100,
     * quantity 10 and coinsPerEuro 10, the discount is 100. Otherwise, with quantity 10 and 2 free
     * items, it is 100*8/10 = 80. coinsPerEuro must not be zero.
     */
    private fun offerText(coinsPerEuro: Int): Triple<String, Int, Boolean> {
        var discount: Int
        var free: Boolean
        val description = if (subProduct.type == "discount") {
            free = true
            discount = subProduct.coins_per_product!! * subProduct.quantity / coinsPerEuro
            getString(R.string.subscription_expl_discount,
                    discount, subProduct.getDiscountPercent(coinsPerEuro))
        } else {
            val nfree = subProduct.quantity_free!!
            discount = subProduct.coins_per_product!! * (subProduct.quantity - nfree) / coinsPerEuro
            // The free flag is set only when at least one free item exists. The number of free
            // items also picks the singular, plural or plain text.
            free = nfree > 0
            val offertaFree = if (nfree == 1)
                getString(R.string.subscription_expl_free_product, discount)
            else if (nfree > 1)
                getString(R.string.subscription_expl_free_products, discount, nfree)
            else
                getString(R.string.subscription_expl, discount)
            offertaFree
        }
        return Triple(description, discount, free)
    }

    suspend fun loadImage(url: String?): ImageBitmap? {
        // A null or empty URL gives no image, and the page renders without one.
        if (url == null || url.isEmpty())
            return null

        val ctx = requireContext()
        return AppImages.load(ctx, url)?.asImageBitmap()
    }


    /**
     * This is created with the fragment, so it already exists when onCreateView posts the timeout.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Drops the pending timeout so it cannot fire after the dialog is gone.
        handler.removeCallbacksAndMessages(null)
        if (dismissed) {
            val tappActivity = activity as TappActivity?
            tappActivity?.dialogDismissed()
        }
        else
            dismissed = true
    }

    override fun onResume() {
        super.onResume()
        val metrics = resources.displayMetrics
        val window = dialog!!.window!!
        val width = metrics.widthPixels
        // The width is 75% of the screen, so 1280 px becomes 960; the height is the full screen.
        val nw = (width * 0.75).toInt()
        window.setLayout(nw, metrics.heightPixels)
    }

    override fun getTheme(): Int {
        return R.style.AnimatedDialog
    }

    companion object {
        /**
         * Use this to create the dialog so that onCreate finds the product in its arguments.
         */
        @JvmStatic
        fun newInstance(p: SubscriptionProduct) =
            Subscription().apply {
                arguments = Bundle().apply {
                    putSerializable("subProduct", p)
                }
            }
    }
}
