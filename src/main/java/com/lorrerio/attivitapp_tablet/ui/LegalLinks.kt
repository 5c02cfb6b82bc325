/*
 * Builds the signup consent sentence from one formatted resource and turns the embedded terms,
 * rules and privacy phrases into bold, tappable links, once as a Spannable bound to a TextView and
 * once as a Compose AnnotatedString. Both paths find each phrase with indexOf in the formatted
 * sentence and skip any phrase not found, so a translation that rewords a phrase leaves plain text
 * instead of failing. The View path opens the documents itself through showDocument, while the
 * Compose path only reports taps to the caller's lambdas.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.dialogs.WebDocumentDialog
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser

/**
 * Consent line with links to the legal documents, either as a `TextView` Spannable or as a
 * Compose [androidx.compose.ui.text.AnnotatedString].
 *
 * Both are built from `R.string.signup_accept_terms`.
 */
object LegalLinks {

    /** Default terms and conditions link. */
    const val TERMS_URL = "https://legal.example/termini-e-condizioni/"


    /**
     * Bind [textView] with the consent line, whose terms, rules and privacy links open the documents
     * through [showDocument]. With [walletTermsIfMerged] set and a merged current user, the terms link
     * opens [com.lorrerio.restlibrary.model.CurrentShop.wallet_terms_url] instead of [TERMS_URL].
     *
     * Links take [com.lorrerio.restlibrary.model.CustomTheme.strongColorInt] when the shop theme has a
     * primary color.
     */
    fun bindConsentText(
        context: Context,
        textView: TextView,
        shop: CurrentShop,
        walletTermsIfMerged: Boolean,
        onDialogShown: () -> Unit,
        onDialogDismissed: () -> Unit,
    ) {
        // The three phrases are resolved first and passed as format arguments, so the same strings
        // can later be searched for in the formatted result.
        val terms = context.getString(R.string.signup_terms_link)
        val rules = context.getString(R.string.signup_rules_link)
        val privacy = context.getString(R.string.privacy_policy)
        val accept = context.getString(R.string.signup_accept_terms, terms, rules, privacy)
        val text =
            SpannableStringBuilder(accept)
        // Links only the first occurrence of quoted. resolveUrl runs at tap time, so the
        // merged-user check and the shop URLs are read when the link is pressed, not when it is
        // bound.
        fun bind(quoted: String, title: Int, resolveUrl: () -> String) {
            val start = accept.indexOf(quoted)
            if (start < 0) return // string restructured: surface unlinked, never crash
            val end = start + quoted.length
            // A ClickableSpan reacts to taps only once LinkMovementMethod is set on the view
            // further down.
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = showDocument(context, title, resolveUrl(), onDialogShown, onDialogDismissed)
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        bind(terms, R.string.terms_title) {
            // Both conditions must hold. A null current user counts as not merged and gets
            // TERMS_URL.
            if (walletTermsIfMerged && CurrentUser.getInstance()?.isMerged() == true)
                shop.wallet_terms_url
            else TERMS_URL
        }
        // Rules and privacy open the same shop URL and differ only in the dialog title.
        bind(rules, R.string.signup_rules_link) { shop.privacy_policy_url }
        bind(privacy, R.string.privacy_policy) { shop.privacy_policy_url }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
        // No tap highlight; link color follows the shop theme.
        textView.highlightColor = Color.TRANSPARENT
        // With no theme, or a theme without primaryColor, the TextView keeps its existing link
        // color.
        shop.custom_theme?.takeIf { it.primaryColor != null }?.let {
            textView.setLinkTextColor(ColorStateList.valueOf(it.strongColorInt))
        }
    }

    /**
     * Produces the same sentence as bindConsentText but opens nothing itself: each link calls
     * onTerms, onRules or onPrivacy, and its color comes from linkColor rather than the shop
     * theme.
     */
    fun consentText(
        context: Context,
        linkColor: ComposeColor,
        onTerms: () -> Unit,
        onRules: () -> Unit,
        onPrivacy: () -> Unit,
    ): AnnotatedString {
        val terms = context.getString(R.string.signup_terms_link)
        val rules = context.getString(R.string.signup_rules_link)
        val privacy = context.getString(R.string.privacy_policy)
        val accept = context.getString(R.string.signup_accept_terms, terms, rules, privacy)
        // Links are bold and tinted with linkColor.
        val linkStyle = TextLinkStyles(SpanStyle(color = linkColor, fontWeight = FontWeight.Bold))
        return buildAnnotatedString {
            // The whole sentence is appended before any link is added, so offsets found in accept
            // line up with the builder's offsets.
            append(accept)
            fun link(quoted: String, onClick: () -> Unit) {
                val start = accept.indexOf(quoted)
                if (start < 0) return // string restructured: segment unlinked, never crash
                // All three links share the "legal" tag, and the callback ignores the annotation
                // it receives, so taps are told apart only by which onClick each link was given.
                addLink(LinkAnnotation.Clickable("legal", linkStyle) { onClick() }, start, start + quoted.length)
            }
            link(terms, onTerms)
            link(rules, onRules)
            link(privacy, onPrivacy)
        }
    }

    /** Open [url] titled [title] in the app's [WebDocumentDialog]. */
    fun showDocument(
        context: Context,
        @StringRes title: Int,
        url: String,
        onDialogShown: () -> Unit,
        onDialogDismissed: () -> Unit,
    ) {
        // Passes every argument on unchanged, so the caller's shown and dismissed callbacks go
        // straight to the dialog.
        WebDocumentDialog.show(
            context,
            title = title,
            url = url,
            onShown = onDialogShown,
            onDismissed = onDialogDismissed,
        )
    }
}
