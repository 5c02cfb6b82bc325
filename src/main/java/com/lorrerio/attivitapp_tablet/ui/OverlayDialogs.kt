/*
 * Builds full-screen Compose dialogs for kiosk use. createSearchDialog sets up the window with no
 * title, a transparent background and immersive flags, then calls setComposeContent.
 * setComposeContent first attaches the hosting ComponentActivity as lifecycle and saved-state
 * owner on the decor view, and only then sets a ComposeView made by createOverlayComposeView. The
 * owner lookup walks the context's wrapper chain and throws IllegalStateException if no
 * ComponentActivity is found.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

/** Kiosk-mode immersive system UI flags applied to overlay windows. */
const val KIOSK_IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

/**
 * Overlay ComposeView that shows the content inside LorrerioTheme and
 * disposes its composition when it is detached from its window.
 * Callers must attach the lifecycle/savedstate owners to the hosting
 * Window's decor view before setting the content view.
 */
fun createOverlayComposeView(
    context: Context,
    content: @Composable () -> Unit
): ComposeView {
    return ComposeView(context).apply {
        // The composition is disposed when the view is detached from its window, such as
        // when the dialog is dismissed, and is created again if the dialog is shown again.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent { LorrerioTheme { content() } }
    }
}

fun Dialog.attachComposeOwners() {
    val owner = context.findComponentActivity()
    // ComposeView looks these owners up from its view tree when it is attached, which is why
    // setComposeContent calls this before setContentView.
    window!!.decorView.setViewTreeLifecycleOwner(owner)
    window!!.decorView.setViewTreeSavedStateRegistryOwner(owner)
}

fun Dialog.setComposeContent(content: @Composable () -> Unit) {
    attachComposeOwners()
    setContentView(createOverlayComposeView(context, content))
}

/**
 * Build an overlay dialog with no title, a transparent window background
 * and the kiosk immersive flags. Optionally sets cancelable and
 * cancel-on-touch-outside together.
 */
fun createSearchDialog(
    activity: ComponentActivity,
    theme: Int,
    cancelable: Boolean? = null,
    content: @Composable () -> Unit
): Dialog {
    return Dialog(activity, theme).apply {
        // Android requires requestFeature before any content is added, so it must stay ahead of
        // setComposeContent.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.decorView.systemUiVisibility = KIOSK_IMMERSIVE_FLAGS
        setComposeContent(content)
        // With null, the dialog keeps its default cancel behaviour. True or false sets back-key
        // cancel and touch-outside cancel to the same value.
        cancelable?.let {
            setCancelable(it)
            setCanceledOnTouchOutside(it)
        }
    }
}

private fun Context.findComponentActivity(): ComponentActivity {
    var ctx: Context = this
    // A Dialog built with a theme holds a ContextThemeWrapper, so the loop unwraps baseContext
    // until it reaches the ComponentActivity. A context that is not a wrapper ends the loop, and
    // error() then throws.
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    error("Overlay dialogs need a ComponentActivity context")
}
