package com.lorrerio.restlibrary.ui.theme

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.font.FontFamily
import com.lorrerio.restlibrary.onboarding.ui.QrScanScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LorrerioThemeTest {

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun aPageRendersInTheLorrerioThemeAndItsCloseControlWorks() {
        var family: FontFamily? = null
        var primary: Color? = null
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LorrerioTheme {
                family = MaterialTheme.typography.bodyLarge.fontFamily
                primary = MaterialTheme.colorScheme.primary
                QrScanScreen(previewView = null) { closed = true }
            }
        }
        ShadowLooper.idleMainLooper()

        assertEquals(nunito, family)
        assertEquals(LorrerioColors.BluDark, primary)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = (content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        val nodes = root.semanticsOwner.unmergedRootSemanticsNode.all()
        val texts = nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        assertTrue(texts.toString(), texts.contains(activity.getString(com.lorrerio.restlibrary.R.string.qr_scan_title)))

        val close = nodes.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "✕" } }
        close.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(closed)
    }
}
