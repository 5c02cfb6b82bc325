/*
 * Test helper: reads and drives the Compose content of every window the app shows (activities and
 * dialogs) through its semantics tree, as Compose's ui-test does (that module is not served at the
 * Compose version the app uses).
 */
package com.lorrerio.testutil

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object Screen {
    /** Runs the main looper for a few frames (a bounded idle: an endless animation never lets idle() end). */
    fun settle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    // A Compose root also holds the views of its AndroidViews, which may hold Compose roots.
    private fun composeRoots(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Every semantics node of every window, the top window last. */
    fun nodes(): List<SemanticsNode> {
        // State written outside a composition reaches it once applied (Compose's global snapshot
        // manager does so on the next frame).
        Snapshot.sendApplyNotifications()
        settle()
        return WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }
            .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** All texts shown (texts, field contents, content descriptions). */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** The last node whose text contains [text] (the top window's, if several). */
    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.texts().any { it.contains(text) } }
            ?: throw AssertionError("no node with \"$text\" in ${texts()}")

    /** Clicks the node showing [text], or the nearest clickable node that holds it (the last enabled one). */
    fun click(text: String) {
        node(text)
        val target = nodes().filter { node -> node.texts().any { it.contains(text) } }.map { found ->
            var node: SemanticsNode? = found
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            node
        }.lastOrNull { it != null && it.config.getOrNull(SemanticsProperties.Disabled) == null }
        (target ?: throw AssertionError("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field showing [text] (its label, placeholder or content), or the first field for "". */
    fun type(text: String, value: String) {
        var node: SemanticsNode? = if (text.isEmpty()) nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } else node(text)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        (node ?: throw AssertionError("\"$text\" is not a text field")).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Where [text] shows to a person: the centre, in screen pixels, of a shown node or text view
     * holding it (the text itself before one that contains it, an enabled one before a disabled one,
     * which may be hidden), top window first; null if none shows.
     */
    fun placeOf(text: String): Point? {
        Snapshot.sendApplyNotifications()
        settle()
        for (window in WindowManagerGlobal.getInstance().windowViews.reversed().filter { it.isShown }) {
            val origin = IntArray(2).also { window.getLocationOnScreen(it) }
            val places = mutableListOf<Triple<List<String>, Rect, Boolean>>()
            for (view in views(window).filter { it.isShown }) {
                if (view is ViewRootForTest) view.semanticsOwner.unmergedRootSemanticsNode.all().forEach { node ->
                    val b = node.boundsInWindow
                    val enabled = generateSequence(node) { it.parent }.none { it.config.getOrNull(SemanticsProperties.Disabled) != null }
                    if (b.width > 0 && b.height > 0) places += Triple(node.texts(), Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()), enabled)
                }
                if (view is TextView && view.width > 0 && view.height > 0) {
                    val at = IntArray(2).also { view.getLocationInWindow(it) }
                    places += Triple(listOf(view.text.toString()), Rect(at[0], at[1], at[0] + view.width, at[1] + view.height), view.isEnabled)
                }
            }
            val found = listOf<(String) -> Boolean>({ it == text }, { it.contains(text) }).firstNotNullOfOrNull { matches ->
                places.filter { it.first.any(matches) }.let { all -> all.lastOrNull { it.third } ?: all.lastOrNull() }
            }
            if (found != null) return Point(origin[0] + found.second.centerX(), origin[1] + found.second.centerY())
        }
        return null
    }
}
