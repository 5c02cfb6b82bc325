/*
 * The cover screen against the REST stand-in (stubs/hosts, seeded from stubs/hosts/data/seed.json): the
 * not-linked screen in its three modes, the rotation of the shop's tablet covers once paired (and
 * their refresh on ACTION_TABLET_COVER_UPDATED, a video cover, no covers, snow at Christmas), the
 * "collect coins" button by shop type, the language switch, the long press to the technician
 * settings and the brightness from the battery level, through MainActivity as the app starts it.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.VideoCacheHandler
import com.lorrerio.attivitapp_tablet.ui.dialogs.SettingsDialog
import com.lorrerio.attivitapp_tablet.ui.fragments.CoverFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.CoverPageState
import com.lorrerio.attivitapp_tablet.ui.fragments.NotLinkedFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.NotLinkedMode
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.Cover
import com.lorrerio.restlibrary.model.CoverType
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Screen
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.hosts.RestServer

@RunWith(AppRunner::class)
@Config(application = AttivitApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverScreenTest {
    private lateinit var server: RestServer
    private lateinit var app: Application
    private val rest get() = RestClient.getInstance()
    private val main get() = shadowOf(Looper.getMainLooper())

    private class Answer<T> : GenericCallback<T> {
        var value: T? = null
        var done = false
        override fun success(t: T) { value = t; done = true }
        override fun failure(error_code: Int?, error_string: String?) { done = true }
    }

    @Before
    fun setUp() {
        server = RestServer(0, Path.of("stubs/hosts/data/seed.json"))
        server.start()
        app = RuntimeEnvironment.getApplication()
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/")
        RestClient.init(app)
        RestClient.resetAuthenticationLostState()
        CurrentDevice.init(app)
        StatusManager.updateCurrentShop(null)
        StatusManager.updateIsInternetAvailable(true)
        LoginHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // Ended, so that their observers of the app-wide state leave with them.
        started.forEach { it.pause().stop().destroy() }
        server.stop()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
    }

    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            main.idle()
            Thread.sleep(5)
        }
        assertTrue("no answer", condition())
    }

    private fun <T> await(answer: Answer<T>): T = answer.also { awaitMain { it.done } }.value!!

    /** Pairs this device with the seed's shop as the onboarding does; LoginHandler loads the shop and its covers. */
    private fun loadShop() {
        val shop = await(Answer<List<LoginUser>>().also { rest.findAdmin(ADMIN, it) }).first().shops!!.first()
        val deviceId = CurrentDevice.getInstance().device_id
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            await(Answer<DevicePairingRequestResponse>().also { rest.requestDevicePairing(deviceId, shop.id, ADMIN, it) })
        } finally {
            System.setOut(out)
        }
        val code = Regex("PAIRING CODE (\\d{6}) for device ").find(printed.toString())!!.groupValues[1]
        val token = await(Answer<Token>().also { rest.postAuthenticate(deviceId, ADMIN, shop, code, it) })
        val loaded = Answer<String>()
        LoginHandler.getInstance(app).apply { setAuthCallback(loaded); shopGet(token) }
        awaitMain { loaded.done }
        awaitMain { shadowOf(app).broadcastIntents.any { it.action == "ACTION_TABLET_COVER_UPDATED" } }
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

    private fun MainActivity.shown(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.isVisible }

    private fun MainActivity.shownCover(): String? =
        (shown() as? CoverFragment)?.arguments?.getParcelable("param1", Cover::class.java)?.id

    private fun pair() {
        StatusManager.updateIsPaired(true)
        main.idleFor(Duration.ofMillis(600))
    }

    // Under Robolectric the pages inside the fragment container compose once but are not laid
    // out again, so their later changes are read from the Compose state that drives them.
    private fun Any.composeState(name: String): Any? =
        (javaClass.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(this) as MutableState<*>).value

    private fun MainActivity.notLinkedMode() = (shown() as NotLinkedFragment).composeState("mode")

    /** Runs the main looper 100 ms on: observers, fragment transactions, frames. */
    private fun settle() = main.idleFor(Duration.ofMillis(100))

    private fun covers(vararg covers: Cover) = StatusManager.currentShopData.value!!.setTablet_covers(app, covers.toList())

    @Test
    fun notLinkedScreenShowsItsThreeModes() {
        loadShop()
        val activity = start().get()
        assertTrue(activity.shown() is NotLinkedFragment)
        assertTrue(Screen.shows(activity.getString(R.string.settings_error_no_device)))

        StatusManager.updateIsInternetAvailable(false)
        settle()
        assertEquals(NotLinkedMode.NO_WIFI_FIRST_TIME, activity.notLinkedMode())

        // Once paired the app is past its first run: a lost connection shows the plain no-internet mode.
        StatusManager.updateIsInternetAvailable(true)
        pair()
        assertEquals("cover-1", activity.shownCover())
        StatusManager.updateIsInternetAvailable(false)
        settle()
        assertEquals(NotLinkedMode.NO_WIFI, activity.notLinkedMode())
        StatusManager.updateIsInternetAvailable(true)
        settle()
        assertEquals(NotLinkedMode.NO_DEVICE, activity.notLinkedMode())
    }

    @Test
    fun pairedCoversRotateEveryTenSecondsAndRefreshOnUpdate() {
        loadShop()
        val controller = start()
        val activity = controller.get()
        pair()
        assertEquals("cover-1", activity.shownCover())
        assertTrue(Screen.shows("Benvenuti"))
        main.idleFor(Duration.ofSeconds(10))
        assertEquals("cover-2", activity.shownCover())
        main.idleFor(Duration.ofSeconds(10))
        assertEquals("cover-1", activity.shownCover())
        // The rotation keeps no history behind it.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)

        // New covers from the server: the first one shows at once, with its image.
        val image = Path.of("src/main/res/drawable/arrow.png").toUri().toString()
        covers(Cover("cover-3", CoverType.booster, "Nuova", null, image, null))
        main.idle()
        assertEquals("cover-3", activity.shownCover())
        assertTrue(Screen.shows("Nuova"))
        awaitMain { (activity.shown()!!.composeState("pageState") as CoverPageState).background != null }

        // An ended screen listens for cover updates no more.
        started -= controller
        controller.pause().stop().destroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("ACTION_TABLET_COVER_UPDATED") })

        // A video cover is read through the video cache (VideoCacheHandler, MyDownloadService),
        // whose HTTP source is the platform's HttpEngine: Robolectric can't run its native part,
        // so the video path is followed up to there (in an activity of its own, left broken).
        val video = CoverFragment.newInstance(Cover("cover-4", CoverType.booster, "Video", null, null, "http://127.0.0.1/cover.mp4"))
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val stop = assertThrows(RuntimeException::class.java) {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, video).commitNow()
        }
        assertTrue(stop.stackTrace.any { it.className == VideoCacheHandler::class.java.name })
    }

    @Test
    fun withoutCoversTheScreenWaitsThenRotatesTheCoversThatArrive() {
        val seed = Path.of("stubs/hosts/data/seed.json")
        val noCovers = Files.createTempFile("seed", ".json").also {
            Files.writeString(it, Files.readString(seed).replace(Regex("\"tablet_covers\": \\[[^\\]]*\\]"), "\"tablet_covers\": []"))
        }
        server.stop()
        server = RestServer(0, noCovers).apply { start() }
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/")
        RestClient.init(app)
        loadShop()
        assertTrue(StatusManager.currentShopData.value!!.tablet_covers!!.isEmpty())
        val activity = start().get()
        val arrived = arrayOf(Cover("cover-1", CoverType.custom, "Uno", null, null, null), Cover("cover-2", CoverType.custom, "Due", null, null, null))
        pair()
        assertTrue(activity.shown() is NotLinkedFragment)
        // Unpaired before the covers come: the wait ends, and none shows over the placeholder.
        StatusManager.updateIsPaired(false)
        covers(*arrived)
        main.idleFor(Duration.ofSeconds(6))
        assertTrue(activity.shown() is NotLinkedFragment)

        // Paired again while the covers are still missing: they rotate as before.
        covers()
        pair()
        covers(*arrived)
        main.idleFor(Duration.ofSeconds(5))
        assertEquals("cover-1", activity.shownCover())
        main.idleFor(Duration.ofSeconds(10))
        assertEquals("cover-2", activity.shownCover())
        main.idleFor(Duration.ofSeconds(10))
        assertEquals("cover-1", activity.shownCover())
    }

    @Test
    fun snowFallsOnTheCoversOnlyAtChristmas() {
        loadShop()
        val activity = start().get()
        pair()
        assertEquals(false, activity.composeState("snowing"))

        StatusManager.updateIsPaired(false)
        main.idle()
        StatusManager.currentShopData.value!!.is_christmas = true
        StatusManager.updateIsPaired(true)
        // The falling snow keeps the main looper busy for good: tasks run one by one up to the decision.
        var tasks = 0
        while (activity.composeState("snowing") != true && tasks++ < 1000) main.runOneTask()
        assertEquals(true, activity.composeState("snowing"))
    }

    @Test
    fun collectCoinsOpensThePrizeQrOrTheQrEntryOfQrcodeOnlyShops() {
        loadShop()
        val activity = start().get()
        pair()
        Screen.click(activity.getString(R.string.main_coins))
        assertEquals(PrizeQrCodeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        StatusManager.updateCurrentShop(StatusManager.currentShopData.value!!.copy(qrcode_only = true))
        Screen.click(activity.getString(R.string.main_coins))
        assertEquals(QrCodeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun languageSwitchCyclesTheShopsLanguages() {
        loadShop()
        LocaleHelper.setLocale(app, "it")
        val activity = start().get()
        pair()
        Screen.click("IT")
        assertEquals("EN", (activity.shown()!!.composeState("pageState") as CoverPageState).languageLabel)
        main.idleFor(Duration.ofSeconds(1))
        assertEquals("en", LocaleHelper.getLocale(app))
        // the next cover speaks it
        main.idleFor(Duration.ofSeconds(10))
        assertTrue(Screen.shows("Collect coins"))
        // From the shop's last language the switch wraps to its first.
        assertEquals("it", activity.onLanguageSwitch())
    }

    @Test
    fun aFourSecondPressOpensTheTechnicianSettings() {
        loadShop()
        val activity = start().get()
        fun press(action: Int) = activity.host.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 200f, 0))
        press(MotionEvent.ACTION_DOWN)
        main.idleFor(Duration.ofSeconds(3))
        press(MotionEvent.ACTION_UP)
        main.idleFor(Duration.ofSeconds(2))
        assertNull(activity.supportFragmentManager.findFragmentByTag("setting_dialog_fragment"))

        press(MotionEvent.ACTION_DOWN)
        main.idleFor(Duration.ofSeconds(4))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("setting_dialog_fragment") is SettingsDialog)
    }

    @Test
    fun brightnessFollowsTheBatteryLevel() {
        loadShop()
        BatteryInfos::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        fun battery(level: Int) = app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        battery(90)
        val controller = start()
        assertEquals(1.0f, controller.get().window.attributes.screenBrightness)
        battery(40)
        main.idle()
        controller.pause().resume()
        assertEquals(0.8f, controller.get().window.attributes.screenBrightness)
    }

    companion object {
        const val ADMIN = "admin@bottega.test"
        private var jvmHandler: Thread.UncaughtExceptionHandler? = null

        // AttivitApplication installs the app's crash handler (it ends the process) for the whole
        // JVM: each test puts back the one found before, for the test classes that run after.
        @BeforeClass
        @JvmStatic
        fun keepHandler() {
            jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
        }
    }
}
