/*
 * Test helper: starts the REST stand-in (stubs/hosts, seeded from stubs/hosts/data/seed.json) and
 * signs this device in to its shop as the onboarding does (pairing code printed by the stand-in,
 * postAuthenticate, LoginHandler), so the app's screens run with the shop loaded and a token.
 */
package com.lorrerio.testutil

import android.app.Application
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.utils.GenericCallback
import org.junit.Assert.assertTrue
import stubs.hosts.RestServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

object ShopSession {
    const val ADMIN = "admin@bottega.test"

    class Answer<T> : GenericCallback<T> {
        var value: T? = null
        var code: Int? = null
        var done = false
        override fun success(t: T) { value = t; done = true }
        override fun failure(error_code: Int?, message: String?) { code = error_code; done = true }
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            Screen.settle()
            Thread.sleep(5)
        }
        assertTrue("no answer", condition())
    }

    fun <T> await(call: (GenericCallback<T>) -> Unit): Answer<T> = Answer<T>().also { call(it); awaitMain { it.done } }

    /** The stand-in, started, with this device signed in to shop-1 and the shop loaded. */
    fun start(app: Application): RestServer {
        val server = RestServer(0, Path.of("stubs/hosts/data/seed.json"))
        server.start()
        // a shop that an earlier test left in this VM would lend its tokens, which this server refuses
        StatusManager.currentShopData.value?.apply { token = null; refresh_token = null }
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/")
        RestClient.init(app)
        RestClient.resetAuthenticationLostState()
        CurrentDevice.init(app)
        val rest = RestClient.getInstance()
        val shop = await<List<LoginUser>> { rest.findAdmin(ADMIN, it) }.value!!.first().shops!!.first()
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            await<DevicePairingRequestResponse> { rest.requestDevicePairing(CurrentDevice.getInstance().device_id, shop.id, ADMIN, it) }
        } finally {
            System.setOut(out)
        }
        val code = Regex("PAIRING CODE (\\d{6}) for device ").find(printed.toString())!!.groupValues[1]
        val token = await<Token> { rest.postAuthenticate(CurrentDevice.getInstance().device_id, ADMIN, shop, code, it) }.value!!
        LoginHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val loaded = Answer<String>()
        LoginHandler.getInstance(app).apply { setAuthCallback(loaded); shopGet(token) }
        awaitMain { loaded.done && StatusManager.currentShopData.value != null }
        return server
    }

    fun stop(server: RestServer) {
        server.stop()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
        forgetRestQueue() // its requests carry this sign-in's token, which a next server refuses
    }
}
