/*
 * The onboarding through OnBoardingActivity's own pages against the REST stand-in: the
 * intro follows the network (no internet, then the pager when it returns); the admin's e-mail
 * with its 412 error, the shop pick, the printed pairing code typed, the permissions step that
 * waits for every permission, and the completion that waits for the paired device and then ends
 * the onboarding.
 */
package com.lorrerio.restlibrary.onboarding

import android.Manifest
import android.app.Application
import android.os.Looper
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.testutil.Screen
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.lorrerio.testutil.AppRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.hosts.RestServer

/**
 * Runs the activity on a landscape, extra-large, mdpi screen of 1280 by 800 dp.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class OnboardingActivityTest {
    private lateinit var server: RestServer
    private lateinit var app: Application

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
        // Nulls LoginHandler's private static singleton by reflection, so the next getInstance
        // builds a new handler.
        LoginHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * Polls for up to 10 s of real time. Each round runs 100 ms of main-looper tasks, then sleeps
     * 5 ms so that server replies on other threads can arrive. On timeout it fails and lists the
     * texts on screen.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        assertTrue("not shown: ${Screen.texts()}", condition())
    }

    @Test
    fun withoutInternetTheIntroSaysSoAndThePagerFollowsWhenItReturns() {
        // Connectivity is set before the activity is built, so the intro starts in its offline
        // state.
        StatusManager.updateIsInternetAvailable(false)
        Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        assertTrue(Screen.shows(text(R.string.onboarding_not_connected_desc)))

        StatusManager.updateIsInternetAvailable(true)
        // The pager's text replaces the offline text once connectivity returns.
        awaitMain { Screen.shows(text(R.string.onboarding_login_desc)) }
        assertFalse(Screen.shows(text(R.string.onboarding_not_connected_desc)))
    }

    @Test
    fun adminPicksTheShopTypesTheCodeGrantsPermissionsAndTheOnboardingEndsOncePaired() {
        StatusManager.updateIsInternetAvailable(true)
        // The device starts unpaired, so the completion step has to wait for pairing.
        StatusManager.updateIsPaired(false)
        val controller = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        Screen.click(text(R.string.onboarding_first_button))
        awaitMain { Screen.shows(text(R.string.login_editext_hint)) }

        Screen.type(text(R.string.login_editext_hint), "admin")
        Screen.click(text(R.string.onboarding_login))
        // A bare name is refused with the invalid-input error.
        awaitMain { Screen.shows(text(R.string.onboarding_login_error_invalid_input)) }

        // The field is addressed by the text it now holds.
        Screen.type("admin", "admin@bottega.test")
        awaitMain { Screen.shows("admin@bottega.test") }
        Screen.click(text(R.string.onboarding_login))
        awaitMain { Screen.shows("Bottega Demo") }
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            Screen.click("Bottega Demo")
            awaitMain { printed.toString().contains("PAIRING CODE") }
        } finally {
            System.setOut(out)
        }
        // Takes the six digits that follow PAIRING CODE in the captured output.
        val code = Regex("PAIRING CODE (\\d{6})").find(printed.toString())!!.groupValues[1]
        awaitMain { Screen.shows(text(R.string.onboarding_verification_title)) }
        // The code field is found by its empty text.
        Screen.type("", code)
        awaitMain { Screen.shows(text(R.string.onboarding_permission_title)) }
        // Choosing Bottega Demo made shop-1 the current shop.
        assertEquals("shop-1", StatusManager.currentShopData.value!!.id)

        // The step waits for the permissions, and advances when the app comes back with them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(Screen.shows(text(R.string.onboarding_permission_title)))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        // Pausing and resuming makes the activity check the now-granted permissions again.
        controller.pause().resume()
        awaitMain { Screen.shows(text(R.string.onboarding_completation_title)) }

        // Completion waits for the paired device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds on the completion step without pairing must not end the activity.
        assertFalse(controller.get().isFinishing)
        StatusManager.updateIsPaired(true)
        awaitMain { controller.get().isFinishing }
        assertEquals(true, StatusManager.isOnboardingFinished.value)
    }
}
