/*
 * Shows a dimmed, borderless dialog with a Compose page around a WebView that loads a URL. show
 * first builds the Dialog window, then a ComposeView whose content embeds the WebView through
 * AndroidView. It then attaches the host ComponentActivity, found by findComponentActivity, to the
 * dialog's decor view as lifecycle and saved-state owner, and only then sets the content and shows
 * the dialog. The WebView is destroyed when AndroidView releases it.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

object WebDocumentDialog {
    /**
     * @param context       any Context backed by a [ComponentActivity] (Activity, ContextThemeWrapper, …)
     * @param title         string-resource id used as the page title
     * @param url           URL to display
     * @param followLinks   true  → sets a plain [WebViewClient] so in-page links load inside the WebView
     *                      false → no client is set and the WebView keeps its default link handling
     * @param onShown       invoked immediately after the dialog is shown
     * @param onDismissed   invoked when the dialog is dismissed (any cause)
     */
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        @StringRes title: Int,
        url: String,
        followLinks: Boolean = false,
        onShown: () -> Unit = {},
        onDismissed: () -> Unit = {}
    ): Dialog {
        val componentActivity = findComponentActivity(context)
        // Dialog(context) supplies no lifecycle owner of its own, so one is borrowed from the
        // activity further down.
        val dialog = Dialog(context).apply {
            // requestWindowFeature must run before setContentView, which happens later in show.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Width is a fixed share of the screen width, for example 2000 px × 0.52 = 1040
                // px, while height wraps the page content.
                setLayout((context.resources.displayMetrics.widthPixels * WIDTH_FRACTION).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }

        val titleStr = context.getString(title)
        val composeView = ComposeView(context).apply {
            // Disposal is tied to the lifecycle of the activity set on the decor view below, not
            // to the view being detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    WebDocumentDialogPage(
                        title = titleStr,
                        onBack = { dialog.dismiss() },
                        content = { modifier ->
                            AndroidView(
                                modifier = modifier,
                                onRelease = { webView -> webView.destroy() },
                                factory = { ctx ->
                                    WebView(ctx).also { webView ->
                                        if (followLinks) webView.webViewClient = WebViewClient()
                                        // Unless connectivity is reported as true (false or null
                                        // both count), cached copies are preferred and the network
                                        // is only a fallback.
                                        if (StatusManager.isInternetAvailable().value != true)
                                            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                                        webView.loadUrl(url)
                                    }
                                }
                            )
                        }
                    )
                }
            }
        }

        // ComposeView looks up these owners in its view tree when it attaches and fails if they
        // are missing, so they are set before setContentView and show.
        dialog.window!!.decorView.let { decorView ->
            decorView.setViewTreeLifecycleOwner(componentActivity)
            decorView.setViewTreeSavedStateRegistryOwner(componentActivity)
        }
        dialog.setContentView(composeView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnDismissListener { composeView.disposeComposition(); onDismissed() }
        dialog.show()
        // Runs after show, once the window exists on screen, to hide the status and navigation
        // bars while the dialog is up.
        dialog.window?.let { w -> WindowCompat.getInsetsController(w, w.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
        onShown()
        return dialog
    }

    private fun findComponentActivity(context: Context): ComponentActivity {
        var ctx = context
        // Walks outward through baseContext until a ComponentActivity is found; reaching a context
        // that is not a wrapper ends the loop and throws IllegalStateException.
        while (ctx is ContextWrapper) {
            if (ctx is ComponentActivity) return ctx
            ctx = ctx.baseContext
        }
        error("WebDocumentDialog needs a ComponentActivity context")
    }

    private const val WIDTH_FRACTION = 0.52f
}
