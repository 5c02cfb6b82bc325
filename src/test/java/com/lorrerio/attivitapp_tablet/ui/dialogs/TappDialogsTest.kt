/*
 * The Tapp dialogs against the REST stand-in, over the Tapp screen of the seed's customer (Marco): the
 * profile (names, gender, e-mail, consents, phone through the number pad, birthday), the e-mail,
 * birthday and promo dialogs, the first-visit greeting, a legal document in a WebView, the
 * giftcard confirmation that TappUtils opens, and the technician settings dialog (device and shop,
 * headline, permissions, current draw, first-time flag reset, reboot).
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import com.lorrerio.testutil.Keys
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

/**
 * Runs under AppRunner with a paused main looper, so a posted task or delay runs only when the
 * test moves the looper itself, or through Screen.settle or ShopSession.awaitMain. The qualifiers
 * give a landscape tablet screen of 1280 by 800 dp.
 */
@RunWith(AppRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class TappDialogsTest {
    /**
     * Started in setUp and stopped in tearDown. setUp may stop it and start a fresh one when the
     * first sign-in fails.
     */
    private lateinit var server: RestServer
    private lateinit var activity: TappActivity
    private lateinit var controller: org.robolectric.android.controller.ActivityController<TappActivity>
    /**
     * Read when the test instance is built, before setUp clears the default handler, so tearDown
     * can put the JVM's own handler back.
     */
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * A getter, not a stored value, so each use reads the application Robolectric built for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AttivitApplication
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        // Every MediaPlayer reports a 1000 ms duration and no preparation delay, so the sounds the
        // screens play can prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server = ShopSession.start(app)
        // an earlier test's update check can reach this server before the sign-in (401): forgotten
        RestClient.resetAuthenticationLostState()
        // a request of an earlier test, with that test's token still in memory, can cost this
        // sign-in its token (401): signed in once more
        CurrentUser.copy(runCatching { marco() }.getOrElse {
            // Only reached when the first sign-in throws. The server is restarted and the
            // lost-authentication state cleared again before one more sign-in. A second failure is
            // not caught and fails setUp.
            ShopSession.stop(server)
            server = ShopSession.start(app)
            RestClient.resetAuthenticationLostState()
            marco()
        })
        // setup() takes the activity through create, start and resume. The three seconds of looper
        // time then let its first requests and timers run before the test begins.
        controller = Robolectric.buildActivity(TappActivity::class.java).setup()
        activity = controller.get()
        looper.idleFor(Duration.ofSeconds(3))
    }

    @After
    fun tearDown() {
        // Ended, so that its dialogs, timers and observers of the app-wide state leave with it.
        controller.pause().stop().destroy()
        // Runs what the destroy posted while the server still answers.
        Screen.settle()
        ShopSession.stop(server)
        // The signed-in user is app-wide, so it is cleared here and each test signs in again in
        // setUp.
        CurrentUser.setNull()
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
    }

    private fun str(id: Int) = app.getString(id)

    /**
     * Asks the server for the user with this e-mail and waits on the main looper for the callback.
     * The !! fails the test when no user comes back. It is called again after a save to read what
     * the server stored, and with the new address once the e-mail has changed.
     */
    private fun marco(email: String = "marco@example.test") = ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByEmail(email, false, it) }.value!!

    /**
     * Looks the EditText up in the dialog's window. Each !! fails at once when the dialog isn't
     * showing or the id isn't in its layout.
     */
    private fun field(dialog: androidx.fragment.app.DialogFragment, id: Int) = dialog.dialog!!.window!!.decorView.findViewById<android.widget.EditText>(id)!!

    /** Puts the cursor at the end of the field, as a tap does, and gives it the focus. */
    private fun focus(field: android.widget.EditText) {
        Keys.frame()
        field.requestFocus()
        // With the cursor at length(), key presses add to or delete from the end of the text
        // already there.
        field.setSelection(field.length())
        Keys.frame()
    }

    /** Clicks the first clickable node after the one showing exactly [text] (a switch or key with no text of its own). */
    private fun clickAfter(text: String) {
        val nodes = Screen.nodes()
        // This is the last node whose text list matches exactly. If none matches, at is -1 and the
        // search starts from the first node.
        val at = nodes.indexOfLast { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // first throws when no clickable node follows, which fails the test. The action is invoked
        // directly, not through a touch.
        nodes.drop(at + 1).first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.settle()
    }

    /** Runs [block] with System.out captured, then the main looper until [done] holds for what was printed. */
    private fun printedUntil(done: (String) -> Boolean, block: () -> Unit) {
        // The old stream is kept and put back in finally, so a failing block or wait still
        // restores System.out. The autoflush flag makes each printed line reach the buffer at
        // once.
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            block()
            ShopSession.awaitMain { done(printed.toString()) }
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun aFirstVisitIsGreetedAndLinksThePrivacyPolicy() {
        ShadowChoreographer.setPaused(true) // the greeting's rays turn endlessly: frames only as the clock moves
        CurrentUser.getInstance()!!.apply { receipts_counter = 0; unipoint = 5 }
        controller.pause().resume() // the Tapp screen greets a customer with points and no receipts
        Screen.settle()
        // The greeting fragment must already be set on TappUtils after the resume, or the !! fails
        // here.
        val dialog = TappUtils.getInstance().firstVisit!!
        assertTrue(Screen.texts().toString(), Screen.shows(app.getString(R.string.first_visit_title1, "Marco")))
        assertTrue(Screen.shows("1°"))
        Screen.click(str(R.string.privacy_policy).lowercase())
        assertTrue(Screen.texts().toString(), Screen.shows(str(R.string.privacy_policy))) // the WebView dialog's title
        // The WebView dialog, the latest one shown, is dismissed directly, so the greeting
        // underneath takes the next click.
        ShadowDialog.getLatestDialog().dismiss()
        Screen.click(str(R.string.next))
        // Pressing next removes the greeting from the fragment manager.
        assertTrue(!dialog.isAdded)
    }

    @Test
    fun theProfileSavesAGenderConsentsThenAPhoneFromTheNumberPadAndABirthdayWithAProfileUpdateEvent() {
        TappUtils.getInstance().showProfileSettings(activity)
        Screen.click(str(R.string.profile_complete))
        Screen.click(str(R.string.female))
        Screen.click(str(R.string.profile_action)) // neither e-mail nor phone changed: the plain postUser
        // The dialog's leaving marks the end of the save. Only then is the server asked for the
        // stored gender.
        ShopSession.awaitMain { !TappUtils.getInstance().profileSettings!!.isAdded }
        assertEquals("female", marco().gender)

        TappUtils.getInstance().showProfileSettings(activity)
        Screen.settle()
        val dialog = TappUtils.getInstance().profileSettings!!
        // Marco has no consents stored: all read as given; promos and tracking are turned off
        Screen.click(str(R.string.profile_consensum))
        // The promos label carries the shop's name, so the text is built from the current shop to
        // match exactly.
        clickAfter(app.getString(R.string.profile_privacy_promos, StatusManager.currentShopData.value!!.name))
        clickAfter(str(R.string.profile_privacy_tracking))
        Screen.click(str(R.string.profile_action))
        ShopSession.awaitMain { !Screen.shows(str(R.string.profile_edit_consensum)) }
        // Marketing stays given, and the two switches just clicked turned promos and tracking off.
        marco().privacy.let { assertEquals(listOf(true, false, false), listOf(it.isMarketing, it.isPromos, it.isTracking)) }

        Screen.click(str(R.string.profile_complete))
        Screen.click(str(R.string.profile_phone_hint))
        "3471234567".forEach { Screen.click(it.toString()) }
        clickAfter("0") // the save key, shown once the number is whole
        // The ten digits typed show in groups of three, three and four.
        assertTrue(Screen.texts().toString(), Screen.shows("347 123 4567"))

        // The birthday row is found by the user's stored birthday text. Clicking "14", the stored
        // day, opens the day keys.
        Screen.click(CurrentUser.getInstance()!!.birthday!!)
        Screen.click("14")
        // The key codes give day 7, month 3 and year 1985, and the field shows them zero-padded as
        // 07-03-1985.
        Keys.press(7, 3, 1985)
        ShopSession.awaitMain { Screen.shows("07-03-1985") }

        // The save is clicked while System.out is captured. The wait lasts until a profile_update
        // event for the phone has been printed.
        printedUntil({ it.contains("\"type\":\"profile_update\",\"value\":\"phone\"") }) { Screen.click(str(R.string.profile_action)) }
        ShopSession.awaitMain { !dialog.isAdded }
        // The server stores the number with +39 in front of the ten digits typed.
        assertEquals("+393471234567", marco().phone)
    }

    @Test
    fun theGiftcardConfirmationShows() {
        (StatusManager.currentShopData.value as CurrentShop).user_giftcard = WalletUser(25.0, null)
        // Opens with the 25.0 giftcard set on the current shop just above. One second of looper
        // time lets the dialog appear.
        TappUtils.getInstance().showGiftcardCreated(activity)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Screen.shows(str(R.string.giftcard_created_title)))
    }

    @Test
    fun aLegalDocumentOpensInAWebView() {
        val shop = StatusManager.currentShopData.value as CurrentShop
        var dismissed = false
        // The callback sets the flag, so the test can check that dismissing the dialog runs it.
        val dialog = WebDocumentDialog.show(activity, R.string.privacy_policy, shop.privacy_policy_url!!, onDismissed = { dismissed = true })
        Screen.settle()
        assertTrue(Screen.shows(str(R.string.privacy_policy)))
        val web = findWebView(dialog.window!!.decorView)!!
        // The shadow's last loaded URL shows the WebView was asked for the shop's privacy policy
        // address itself.
        assertEquals(shop.privacy_policy_url, shadowOf(web).lastLoadedUrl)
        dialog.dismiss()
        Screen.settle()
        assertTrue(dismissed)
    }

    /**
     * Depth-first search of the view tree. It returns the view when it is a WebView, else the
     * first WebView found among a group's children in order, else null.
     */
    private fun findWebView(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun theSettingsDialogShowsTheDeviceAndResetsTheFirstTimeFlag() {
        val dialog = SettingsDialog()
        dialog.show(activity.supportFragmentManager, "setting_dialog_fragment")
        looper.idleFor(Duration.ofSeconds(1))
        val shop = StatusManager.currentShopData.value as CurrentShop
        // The headline's format string takes the device id and then the shop name.
        assertTrue(Screen.shows(app.getString(R.string.settings_id_device, com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id, shop.name)))
        // a long press on the device id resets the first-time flag
        val deviceId = com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id!!
        // The long-press action sits on an ancestor of the text node, so the walk goes up through
        // the parents to the first node with OnLongClick. first throws if none has one.
        Screen.node(deviceId).let { n -> generateSequence(n) { it.parent }.first { it.config.contains(SemanticsActions.OnLongClick) } }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        Screen.settle()
        // The default of false lets the assertion pass only if the long press wrote true.
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_time_app", false))
        assertNotNull(ShadowToast.getLatestToast())
    }

    @Test
    fun theProfileSavesTypedNamesAndGenderAndANewEmailAfterRefusingABadOne() {
        TappUtils.getInstance().showProfileSettings(activity)
        Screen.settle()
        val dialog = TappUtils.getInstance().profileSettings!!
        Screen.click(str(R.string.profile_complete)) // Marco's phone is hidden (no consent): 75 %
        assertTrue(Screen.shows(str(R.string.profile_complete_title)))
        focus(field(dialog, R.id.lastname_editext))
        // One press of -5 for each letter of the stored last name, then the new name typed. The
        // name is saved as "Rossi", with a capital.
        Keys.press(*IntArray("Bianchi".length) { -5 })
        Keys.type("rossi")
        Screen.click(str(R.string.female))
        val email = field(dialog, R.id.email_editext)
        focus(email)
        Keys.press('@'.code) // the domain typed goes: "marco@", no address yet
        Screen.click(str(R.string.profile_action))
        assertTrue(dialog.isAdded)
        assertEquals("Bianchi", marco().last_name) // refused: nothing sent
        // Key 501 completes the address after the @, as the assertion below checks.
        Keys.press(501)
        assertEquals("marco@gmail.com", email.text.toString())
        Screen.click(str(R.string.profile_action))
        ShopSession.awaitMain { !dialog.isAdded }
        // The user is looked up by the new address once the save is done.
        val saved = marco("marco@gmail.com")
        assertEquals("Rossi" to "female", saved.last_name to saved.gender)
        // The app-wide user follows the save too.
        assertEquals("marco@gmail.com", CurrentUser.getInstance()!!.email)
    }

    @Test
    fun theEmailMissingDialogRefusesABadAddressThenSavesTheTypedOne() {
        TappUtils.getInstance().showEmailNotExtitsDialog(activity, false)
        val dialog = TappUtils.getInstance().emailDialog!!
        Screen.click(str(R.string.not_existing_email_ok))
        val email = field(dialog, R.id.email_editext)
        Keys.type("anna")
        // With no @ in the text, this press leaves the dialog open and sets the field's error to
        // the e-mail validator's message.
        Keys.press(-4)
        assertEquals(str(R.string.form_validator_email), email.error?.toString())
        // The @, then key 501 and -4 again, complete a valid address. The dialog closes once it is
        // saved.
        Keys.press('@'.code, 501, -4)
        ShopSession.awaitMain { !dialog.isAdded }
        assertEquals("anna@gmail.com", marco("anna@gmail.com").email)
        // The app-wide user is marked as having an e-mail after the save.
        assertTrue(CurrentUser.getInstance()!!.isEmail_exists)
    }

    @Test
    fun theSetEmailDialogGivesBackTheBenefitsOnceAnEmailIsSaved() {
        // Set first, so the dialog opens on its no-benefits page.
        CurrentUser.getInstance()!!.isBenefits_disallawed = true
        TappUtils.getInstance().emailDialog?.dismissNow() // the Tapp screen's own e-mail-missing dialog
        TappUtils.getInstance().showSetEmailDialog(activity, true)
        Screen.settle()
        val dialog = TappUtils.getInstance().emailDialog!!
        assertTrue(Screen.shows(str(R.string.tapp_no_benefits_title)))
        Screen.click(str(R.string.dialog_no_benefits_email))
        Keys.type("luca")
        Keys.press(-4) // no address yet: refused
        assertTrue(dialog.isAdded)
        Keys.press('@'.code, 503, -4)
        ShopSession.awaitMain { !dialog.isAdded }
        assertEquals("luca@libero.it", marco("luca@libero.it").email)
        // Saving an e-mail clears the flag that withheld the benefits.
        assertTrue(!CurrentUser.getInstance()!!.isBenefits_disallawed)
    }

    @Test
    fun theBirthdayTypedIsSavedOnlyOnceTheDateIsWhole() {
        TappUtils.getInstance().showBirthdayDialog(activity, false)
        Screen.settle()
        val dialog = TappUtils.getInstance().birthDialog!!
        Screen.click("14") // the stored day
        Keys.press(7, 3)
        assertTrue(dialog.isAdded) // no year typed yet: no date
        Keys.press(1985)
        // Waits on the app-wide user, which holds the date once the whole date is saved.
        ShopSession.awaitMain { CurrentUser.getInstance()!!.birthday == "07-03-1985" }
        assertTrue(!dialog.isAdded)
        // Checks only that the stored birthday begins with the date typed.
        assertTrue(marco().birthday!!.startsWith("07-03-1985"))
    }

    @Test
    fun thePromoOfABirthdayRightShowsThenClosesAfter20Seconds() {
        TappUtils.getInstance().showPromoDialog(activity)
        Screen.settle()
        assertTrue(Screen.texts().toString(), Screen.shows(str(R.string.promo_unlocked)))
        assertTrue(Screen.shows(str(R.string.promo_thanks)))
        // Twenty-one seconds of looper time pass the dialog's 20-second close, so its text is
        // gone.
        looper.idleFor(Duration.ofSeconds(21))
        assertTrue(!Screen.shows(str(R.string.promo_unlocked)))
    }

    @Test
    fun theSettingsHeadlineFollowsTheNetworkTheDeviceIdPollsTheCurrentDrawAndRebootGoesToTheRootShell() {
        val dialog = SettingsDialog()
        dialog.show(activity.supportFragmentManager, "setting_dialog_fragment")
        Screen.settle()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // Every registered network callback is told that the active network is lost, and the
        // headline switches to the no-Wi-Fi status.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        assertTrue(Screen.texts().toString(), Screen.shows(str(R.string.no_wifi_status)))
        Screen.click(str(R.string.no_wifi_cta).uppercase())
        // The call to action starts the Wi-Fi settings screen. nextStartedActivity takes that
        // intent off the shadow's queue.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Capabilities of a validated Wi-Fi network with internet, sent to every callback, take
        // the headline past the no-Wi-Fi status to the realtime one.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        // signed in, with no paired phone and no realtime connection; the stand-in has no update
        assertTrue(Screen.texts().toString(), Screen.shows(str(R.string.no_ably_status)))
        assertTrue(!Screen.shows(str(R.string.update_app_project0)))
        // the permissions still to ask for are listed; the last one's button asks for it, and once granted its row goes
        Screen.click(str(R.string.settings_permission_button).uppercase())
        val asked = shadowOf(activity).lastRequestedPermission
        // The button asks only for fine location. After the grant and the result below, the
        // location row goes and the camera row stays.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric records the permission request without answering it, so the result is
        // delivered to the activity by hand.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Screen.settle()
        assertTrue(Screen.shows(str(R.string.camera_error)) && !Screen.shows(str(R.string.locations_error)))

        // A current of 150_000 is set on the battery service. Clicking the device id reads it, and
        // the dialog shows it divided by 1000 as "150mhA".
        shadowOf(app.getSystemService(BatteryManager::class.java)).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 150_000)
        Screen.click(com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id!!)
        assertTrue(Screen.texts().toString(), Screen.shows("150mhA"))

        Screen.click(str(R.string.settings_button_reboot).uppercase())
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Screen.settle()
            // The reboot runs on a thread named TabletReboot. Joining it for up to ten seconds
            // lets its output reach the captured stream before System.out is restored. If no such
            // thread exists, firstOrNull gives null and nothing waits.
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "TabletReboot" }?.join(10_000)
        } finally {
            System.setOut(out)
        }
        // The captured text is the failure message, so a failing run shows what was printed.
        assertTrue(printed.toString(), printed.toString().contains("[root shell stand-in] reboot"))
    }
}
