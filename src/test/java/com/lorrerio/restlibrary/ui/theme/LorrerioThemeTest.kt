/*
 * Renders the QR scan page inside LorrerioTheme on a Robolectric activity. It reads the theme's
 * body font and primary colour from within the composition, then checks the page's title and its
 * close control.
 */
package com.lorrerio.restlibrary.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.lorrerio.restlibrary.onboarding.ui.QrScanScreen
import com.lorrerio.testutil.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LorrerioThemeTest {

    @Test
    fun aPageRendersInTheLorrerioThemeAndItsCloseControlWorks() {
        // These are written from inside the composable lambda, so they stay null until the
        // composition runs.
        var family: FontFamily? = null
        var primary: Color? = null
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LorrerioTheme {
                family = MaterialTheme.typography.bodyLarge.fontFamily
                primary = MaterialTheme.colorScheme.primary
                // The page gets no camera preview view, and the trailing lambda is its close
                // action.
                QrScanScreen(previewView = null) { closed = true }
            }
        }
        // Runs the main looper so that the first composition happens before the captured values
        // are read.
        ShadowLooper.idleMainLooper()

        assertEquals(nunito, family)
        assertEquals(LorrerioColors.BluDark, primary)
        assertTrue(Screen.shows(activity.getString(com.lorrerio.restlibrary.R.string.qr_scan_title)))
        Screen.click("✕")
        assertTrue(closed)
    }
}
