/*
 * Jobs 39-41 against the REST stand-in, over the Tapp screen of the seed's customer (Marco): a legal
 * document in a WebView, the giftcard confirmation that TappUtils opens, and the technician
 * settings dialog (device and shop, first-time flag reset).
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.preference.PreferenceManager
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.WalletUser
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Screen
import com.lorrerio.testutil.ShopSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.hosts.RestServer
import java.time.Duration

@RunWith(AppRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class TappDialogsTest {
    private lateinit var server: RestServer
    private lateinit var controller: ActivityController<TappActivity>
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication() as AttivitApplication
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server = ShopSession.start(app)
        CurrentUser.copy(marco())
        controller = Robolectric.buildActivity(TappActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(3))
    }

    @After
    fun tearDown() {
        // Ended, so that its observers of the app-wide state leave with it.
        controller.pause().stop().destroy()
        ShopSession.stop(server)
        CurrentUser.setNull()
    }

    private fun str(id: Int) = app.getString(id)

    private fun marco() = ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByEmail("marco@example.test", false, it) }.value!!

    @Test
    fun theGiftcardConfirmationShows() {
        (StatusManager.currentShopData.value as CurrentShop).user_giftcard = WalletUser(25.0, null)
        TappUtils.getInstance().showGiftcardCreated(activity)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Screen.shows(str(R.string.giftcard_created_title)))
    }

    @Test
    fun aLegalDocumentOpensInAWebView() {
        val shop = StatusManager.currentShopData.value as CurrentShop
        var dismissed = false
        val dialog = WebDocumentDialog.show(activity, R.string.privacy_policy, shop.privacy_policy_url!!, onDismissed = { dismissed = true })
        Screen.settle()
        assertTrue(Screen.shows(str(R.string.privacy_policy)))
        val web = findWebView(dialog.window!!.decorView)!!
        assertEquals(shop.privacy_policy_url, shadowOf(web).lastLoadedUrl)
        dialog.dismiss()
        Screen.settle()
        assertTrue(dismissed)
    }

    private fun findWebView(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun theSettingsDialogShowsTheDeviceAndResetsTheFirstTimeFlag() {
        val dialog = SettingsDialog()
        dialog.show(activity.supportFragmentManager, "setting_dialog_fragment")
        looper.idleFor(Duration.ofSeconds(1))
        val shop = StatusManager.currentShopData.value as CurrentShop
        assertTrue(Screen.shows(app.getString(R.string.settings_id_device, com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id, shop.name)))
        // a long press on the device id resets the first-time flag
        val deviceId = com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id!!
        Screen.node(deviceId).let { n -> generateSequence(n) { it.parent }.first { it.config.contains(SemanticsActions.OnLongClick) } }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        Screen.settle()
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_time_app", false))
        assertNotNull(ShadowToast.getLatestToast())
    }
}
