/*
 * Shows a Compose screen for when the tablet is unpaired or offline, drawn over a shop cover
 * image. onCreateView starts a cover download, subscribes to StatusManager's internet and pairing
 * observables, and returns a ComposeView that reads the two Compose state fields, mode and cover.
 * When internet status changes or pairing turns false, showNoDevice downloads the cover again and
 * recomputes mode from connectivity and a first-run preference. Writing either field recomposes
 * the page.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.observe
import kotlinx.coroutines.launch

class NotLinkedFragment : Fragment() {
    /**
     * Stays NO_DEVICE until showNoDevice first runs.
     */
    private var mode by mutableStateOf(NotLinkedMode.NO_DEVICE)
    /**
     * Null until a download succeeds; after that it holds the last loaded bitmap.
     */
    private var cover: ImageBitmap? by mutableStateOf(null)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        downloadBackground()

        // Every internet-status emission triggers a recompute, whatever its value.
        StatusManager.isInternetAvailable().observe(viewLifecycleOwner) { showNoDevice() }
        // Only a false pairing value recomputes; true leaves the mode as it is.
        StatusManager.isPaired().observe(viewLifecycleOwner) { paired ->
            if (paired == false) showNoDevice()
        }

        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view lifecycle rather than the fragment's.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    NotLinkedPage(
                        mode = mode,
                        onChooseWifi = {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        },
                        cover = cover,
                    )
                }
            }
        }
    }

    private fun showNoDevice() {
        downloadBackground()
        // A null internet value counts as unavailable.
        mode = resolveNotLinkedMode(
            internetAvailable = StatusManager.isInternetAvailable().value == true,
            firstTimeApp = firstTimeApp,
        )
    }

    /**
     * Read fresh on each access; it is true when the key was never written.
     */
    private val firstTimeApp: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("first_time_app", true)

    private fun downloadBackground() {
        // Only the first cover is used; with no covers nothing loads and cover keeps its value.
        val coverUrl = StatusManager.getCurrentCovers(requireContext()).firstOrNull() ?: return
        // True if either connectivity source reports no internet: StatusManager true but
        // NetworkInfos false still gives true.
        val offlineLocalOnly = StatusManager.isInternetAvailable().value != true ||
            !NetworkInfos.getInstance().internetAvailable

        // The view-lifecycle scope cancels the load when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = AppImages.load(requireContext(), coverUrl, offlineLocalOnly)
            // A null result keeps the previous cover, and the isAdded check skips the write once
            // the fragment is detached.
            if (bitmap != null && isAdded) {
                cover = bitmap.asImageBitmap()
            }
        }
    }

    companion object {
        /**
         * Lets Java callers use newInstance as a static method.
         */
        @JvmStatic
        fun newInstance(): NotLinkedFragment = NotLinkedFragment()
    }
}
