/*
 * Declares ARG_COVER, a string key private to this file.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.communications.VideoCacheHandler
import com.lorrerio.attivitapp_tablet.ui.MainActivity
import com.lorrerio.attivitapp_tablet.ui.qrEntryIntent
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.Cover
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.restlibrary.utils.Logger
import java.util.Locale
import kotlinx.coroutines.launch

private const val ARG_COVER = "param1"

/*
 * Builds a cover screen from a Cover passed in the fragment arguments and from the shop data held
 * by StatusManager. onCreate reads the cover. onCreateView then fills the Compose page state and
 * starts either an image load or a muted, looping ExoPlayer; when a player exists, it layers the
 * Compose view over a PlayerView. pageState and shineActive are Compose state, so each copy
 * written by refreshState, switchLanguage or the image coroutine recomposes the page. The
 * lifecycle callbacks pause, resume or release the player and switch the shine on and off.
 */
/**
 * Cover screen: renders [CoverPage] in Compose and, when the cover has a video, plays it muted and looping
 * behind the Compose layer.
 */
class CoverFragment : Fragment() {

    /**
     * Read once in onCreate and stays null without arguments, in which case loadMedia does nothing
     * and the title and badge are built from null.
     */
    private var mCover: Cover? = null
    /**
     * Always replaced by a copy, so fields not being updated, such as image or languageLabel, keep
     * their earlier values.
     */
    private var pageState by mutableStateOf(CoverPageState(title = "", shopName = ""))
    private var shineActive by mutableStateOf(false)
    /**
     * Non-null only from loadMedia taking the video branch until onDestroyView.
     */
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // From API 33 the typed getParcelable overload is used; older versions use the untyped
            // one.
            mCover = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("param1", Cover::class.java)
            } else {
                it.getParcelable("param1")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger.debug("cover onCreateView")
        refreshState()
        // loadMedia() is what assigns `player`, so it runs before the player is read.
        loadMedia()
        // Captured once so the composition and the returned layout agree on whether a video is
        // shown, even after player is later cleared.
        val hero = player
        val composeView = ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree lifecycle rather than to the view
            // detaching from its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    CoverPage(
                        state = pageState,
                        onCollectCoins = { openQrCode() },
                        onLanguageSwitch = { switchLanguage() },
                        modifier = Modifier.fillMaxSize(),
                        shineProgress = rememberCoverShine(shineActive),
                        // Tells the page a video is playing behind it.
                        hasVideo = hero != null
                    )
                }
            }
        }
        // Image covers and covers with no media return the Compose view alone.
        return if (hero == null) composeView
        else withVideoBehind(composeView, hero)
    }

    /**
     * Stacks [view] over a full-size [PlayerView] showing [videoPlayer], filled to the frame with no controls.
     */
    private fun withVideoBehind(view: View, videoPlayer: ExoPlayer): View {
        val playerView = PlayerView(requireContext()).apply {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            useController = false
            player = videoPlayer
        }
        return FrameLayout(requireContext()).apply {
            // Added first so it sits beneath the Compose view added next.
            addView(playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun openQrCode() {
        startActivity(qrEntryIntent(requireContext()))
    }

    private fun switchLanguage() {
        // The host activity performs the switch and returns the new language code, shown
        // upper-cased, e.g. "it" becomes "IT".
        val newLanguage = (activity as MainActivity).onLanguageSwitch()
        pageState = pageState.copy(languageLabel = newLanguage.uppercase(Locale.getDefault()))
    }

    private fun refreshState() {
        // Does nothing until shop data is present or while detached, leaving the state as it was.
        val shop = StatusManager.currentShopData.value ?: return
        val ctx = activity ?: return
        val cover = mCover
        // A custom theme that fails to resolve falls back to the default button colors.
        val buttonColors = runCatching {
            // Only a theme with a primary color is used; a null theme or null primary color yields
            // null, so the default colors apply.
            shop.custom_theme?.takeIf { it.primaryColor != null }?.let {
                CoverButtonColors(
                    Color(it.primaryColorInt),
                    Color(it.secondaryColorInt),
                    Color(it.onPrimaryColorInt)
                )
            }
        }.getOrNull() ?: CoverButtonColors()
        // With one language or none, languageLabel keeps its current value, such as one set by
        // switchLanguage.
        pageState = pageState.copy(
            title = cover?.getTitle(ctx).orEmpty(),
            shopName = shop.getTablet_name(ctx).orEmpty(),
            badge = coverBadgeFor(cover?.type, cover?.getDescription(ctx)),
            // switchLanguage() shows the active code upper-cased; do the same here when the shop offers
            // more than one language.
            languageLabel = if ((shop.languages?.size ?: 0) > 1)
                LocaleHelper.getLocale(ctx).uppercase(Locale.getDefault())
            else pageState.languageLabel,
            coin = shop.getCoinDrawable(ctx).asImageBitmap(),
            button = buttonColors
        )
    }

    private fun loadMedia() {
        val cover = mCover ?: return
        val image = cover.image_url
        val video = cover.video_url
        // The image takes precedence: a cover with both URLs shows only the image and never plays
        // the video.
        if (image != null) {
            // Scoped to the view lifecycle, so the load is cancelled when the view is destroyed;
            // isAdded skips the write if the fragment is no longer attached.
            viewLifecycleOwner.lifecycleScope.launch {
                // A null bitmap leaves the page without an image.
                val bitmap = AppImages.load(requireContext(), image) ?: return@launch
                if (isAdded) pageState = pageState.copy(background = bitmap.asImageBitmap())
            }
        } else if (video != null) {
            val instance = VideoCacheHandler.getInstance(requireActivity().application)
            // Registers the URL with the cache handler, whose media source factory the player then
            // reads through.
            instance.addDownload(video, requireContext())

            player = ExoPlayer.Builder(requireContext())
                .setMediaSourceFactory(instance.getMediaSourceFactory())
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(video))
                    volume = 0f
                    prepare()
                    play()
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // playWhenReady stays true after the end is reached, so seeking to 0
                            // restarts playback and loops the video.
                            if (state == Player.STATE_ENDED) {
                                seekTo(0)
                            }
                        }
                    })
                }
        }
    }

    override fun onStart() {
        super.onStart()
        Logger.debug("CoverFragment onStart")
        refreshState()
        // A fragment started while hidden keeps the shine off until onHiddenChanged shows it.
        shineActive = !isHidden
    }

    override fun onStop() {
        super.onStop()
        shineActive = false  // stop the shine while off-screen
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.debug("CoverFragment onDestroyView")
        // Clearing the field lets a later onCreateView build a fresh player through loadMedia.
        player?.release()
        player = null
        shineActive = false
    }

    // Hidden: pause the video and stop the shine. Shown: resume the video, refresh the page and restart the shine.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.debug("CoverFragment onHiddenChanged hidden=$hidden")
        val exoPlayer = player
        if (hidden) {
            exoPlayer?.pause()
            shineActive = false
        } else {
            exoPlayer?.play()
            // Picks up shop data that may have changed while the fragment was hidden.
            refreshState()
            shineActive = true
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Cover) =
            CoverFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one read in onCreate.
                    putParcelable("param1", param1)
                }
            }
    }
}
