/*
 * The onboarding's pairing against the REST stand-in (stubs/hosts, seeded from stubs/hosts/data/seed.json),
 * through the classes the onboarding routes join: the admin's e-mail stores the admin and advances
 * the wizard, an unknown one answers 401; the code the stand-in prints pairs the device (a wrong
 * one is refused), a resend delivers it once per cooldown, LoginHandler turns the token into the
 * current shop and marks it ready, and a later start restores the session from the stored token.
 */
package com.lorrerio.restlibrary.onboarding

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.utils.GenericCallback
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.hosts.RestServer

@RunWith(RobolectricTestRunner::class)
class OnboardingPairingTest {
    private lateinit var server: RestServer
    private lateinit var app: Application
    /**
     * The client is read on every use, so this returns the one that setUp initialised.
     */
    private val rest get() = RestClient.getInstance()

    /**
     * Collects one callback outcome: success stores the value, failure stores the HTTP code, and
     * either one sets done. code stays null on success, which is how assertNull(code) checks for a
     * success.
     */
    private class Answer<T> : GenericCallback<T> {
        var value: T? = null
        var code: Int? = null
        var done = false
        override fun success(t: T) { value = t; done = true }
        override fun failure(error_code: Int?, error_string: String?) { code = error_code; done = true }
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
        forgetLoginHandler()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
    }

    private fun forgetLoginHandler() {
        // Nulls LoginHandler's private static instance by reflection, so getInstance builds a new
        // handler as it would on a fresh start.
        LoginHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls for up to 10 s of real time. Each round runs the main-looper tasks already due without
     * moving the clock, then sleeps 5 ms so that replies from the server can arrive.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no answer", condition())
    }

    /**
     * Returns the same answer once its callback has run, or fails after the timeout.
     */
    private fun <T> await(answer: Answer<T>): Answer<T> = answer.also { awaitMain { it.done } }

    /**
     * Looks up admins by e-mail, and a known e-mail yields a list of LoginUser.
     */
    private fun admin(email: String) = await(Answer<List<LoginUser>>().also { rest.findAdmin(email, it) })

    @Test
    fun adminEmailStoresTheAdminAndAdvancesAnUnknownOneIsRefused() {
        assertEquals(401, admin("nobody@bottega.test").code)

        val viewModel = OnboardingViewModel()
        val error = mutableStateOf<Int?>(null)
        // The callback stores the first admin in the view model, moves the wizard to step 1 and
        // leaves the error unset.
        LoginCallback(viewModel, error).success(admin(ADMIN).value!!.first())
        assertNull(error.value)
        assertEquals(1, viewModel.currentStep.value)
        assertEquals("shop-1", viewModel.loginUser.value!!.shops!!.first().id)
    }

    @Test
    fun printedCodePairsTheDeviceAndTheShopBecomesReadyThenTheSessionRestores() {
        val shop = admin(ADMIN).value!!.first().shops!!.first()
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
        // Adds one modulo 1 000 000 and pads the result to six digits, so the wrong code always
        // differs from the real one but keeps its format; for example, 999999 becomes 000000.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals(401, await(Answer<Token>().also { rest.postAuthenticate(deviceId, ADMIN, shop, wrong, it) }).code)

        val token = await(Answer<Token>().also { rest.postAuthenticate(deviceId, ADMIN, shop, code, it) }).value!!
        val loaded = Answer<String>()
        // shopGet uses the token to load the shop, and the callback reports the outcome.
        LoginHandler.getInstance(app).apply {
            setAuthCallback(loaded)
            shopGet(token)
        }
        assertNull(await(loaded).code)
        assertEquals(true, StatusManager.isShopReady.value)
        assertEquals("shop-1", StatusManager.currentShopData.value!!.id)
        assertTrue(StatusManager.isAuthenticated(app))

        // The next start: only the stored token is left.
        StatusManager.updateCurrentShop(null)
        forgetLoginHandler()
        val restored = Answer<String>()
        LoginHandler.getInstance(app, true).setAuthCallback(restored)
        // Turning connectivity off and then on is what this test uses to start the restore.
        StatusManager.updateIsInternetAvailable(false)
        StatusManager.updateIsInternetAvailable(true)
        assertNull(await(restored).code)
        assertEquals(true, StatusManager.isShopReady.value)
        assertEquals("shop-1", StatusManager.currentShopData.value!!.id)
    }

    @Test
    fun resendDeliversTheCodeThenWaitsOutTheCooldown() {
        await(Answer<DevicePairingRequestResponse>().also {
            rest.requestDevicePairing(CurrentDevice.getInstance().device_id, "shop-1", ADMIN, it)
        })
        val viewModel = OnboardingViewModel()
        val delivering = mutableStateOf(true)
        // VerificationCallback sets delivering to false when the call ends, which is the state the
        // wait looks for.
        rest.deliverPairingCode("shop-1", ADMIN, VerificationCallback(viewModel, app, delivering))
        awaitMain { !delivering.value }
        // The first delivery records its time in deliverCodeAt.
        val sentAt = viewModel.deliverCodeAt.value!!

        delivering.value = true
        rest.deliverPairingCode("shop-1", ADMIN, VerificationCallback(viewModel, app, delivering))
        awaitMain { !delivering.value }
        // A second request within the cooldown leaves the recorded time unchanged and shows the
        // deliver-error toast.
        assertEquals(sentAt, viewModel.deliverCodeAt.value)
        assertEquals(app.getString(R.string.onboarding_verification_deliver_error), ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        const val ADMIN = "admin@bottega.test"
    }
}
