/*
 * Tests RestClient against an in-process TestServer. Each test sets canned answers by method and
 * path, makes a client call with a Result callback, and runs the main looper until it completes.
 * It then checks both the Result and what the server recorded: query, JSON body and token. setUp
 * points the client at the server through a system property before init and stores a token, a
 * refresh token and a shop id in the default preferences. tearDown closes the server and clears
 * the property.
 */
package com.lorrerio.restlibrary.attivitapp

import android.app.Application
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.restlibrary.model.AuthFailureReason
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.FixedShop
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.Receipt
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.RegisterTablet
import com.lorrerio.restlibrary.model.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestClientTest {
    /**
     * JUnit builds one instance per test, so each test gets its own server. Its url is handed to
     * RestClient in setUp.
     */
    private val server = TestServer()
    private lateinit var app: Application
    private val client get() = RestClient.getInstance()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The property is set before RestClient.init, in the order the client is set up.
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        RestClient.init(app)
        // The lost-authentication state is app-wide, and a test below sets it, so each test starts
        // with it cleared.
        RestClient.resetAuthenticationLostState()
        // commit writes at once, so the stored token is there before the first call. Authenticated
        // calls then carry t1.
        prefs().edit().putString("token", "t1").putString("refresh_token", "r1").putString("id", "s1").commit()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Parses the recorded body as a JSON object. The cast fails on an array or a non-JSON body.
     */
    private fun body(request: TestServer.Request) = JsonParser.parseString(request.body) as JsonObject

    /**
     * Runs the main looper until the Result reports done, then returns the same Result so calls
     * can be wrapped inline.
     */
    private fun <T> await(result: Result<T>): Result<T> = result.also { awaitMain { it.done } }

    @Test
    fun signInAndPairingGoWithoutTokenAndPassServerErrorsOn() {
        // The 401 on the admin lookup comes back as the Result's code and the server's message,
        // not as an exception.
        server.answer("GET /api/partner/v1/users/find", 401 to """{"error":true,"message":"Utente non trovato"}""")
        val admins = await(Result<List<LoginUser>>().also { client.findAdmin("a@b.it", it) })
        assertEquals(401, admins.code)
        assertEquals("Utente non trovato", admins.message)

        server.answer("POST /auth/attivitapp_sign_in", 200 to """{"token":"jwt","refresh_token":"r","is_fun":true}""")
        val shop = Gson().fromJson("""{"id":"s9"}""", FixedShop::class.java)
        val token = await(Result<Token>().also { client.postAuthenticate("dev1", "a@b.it", shop, "123456", it) })
        assertEquals("jwt", token.value!!.token)
        val sent = server.requestsTo("POST /auth/attivitapp_sign_in").single()
        // The sign-in request carries no token, though t1 is stored.
        assertNull(sent.token)
        assertEquals("123456", body(sent)["pairing_code"].asString)
        assertEquals("s9", body(sent)["shop_id"].asString)
        // The @ in the e-mail is sent percent-encoded as %40.
        assertEquals("email=a%40b.it", server.requestsTo("GET /api/partner/v1/users/find").single().query)
    }

    @Test
    fun shopCallsCarryTheStoredToken() {
        server.answer("GET /api/partner/v1/products", 200 to """[{"id":"p1"},{"id":"p2"}]""")
        val products = await(Result<List<Product>>().also { client.getProducts(false, it) })
        assertEquals(2, products.value!!.size)
        val sent = server.requestsTo("GET /api/partner/v1/products").single()
        assertEquals("t1", sent.token)
        // w_metrics=false comes from the false passed to getProducts.
        assertEquals("w_metrics=false", sent.query)
    }

    @Test
    fun userSearchAndRegistration() {
        server.answer("GET /api/partner/v1/search/user", 404 to """{"error":true,"message":"not found","data":{"hash_pass":"h"}}""")
        val search = await(Result<CurrentUser>().also { client.getSearchUserByPhone("+393331112222", true, it) })
        assertEquals(404, search.code)
        // The + is sent as %2B, so the phone isn't read as a space. checkin=true comes from the
        // second argument.
        assertEquals("phone=%2B393331112222&checkin=true", server.requestsTo("GET /api/partner/v1/search/user").single().query)

        server.answer("POST /api/partner/v1/users", 200 to """{"id":"u1","first_name":"Anna"}""")
        val register = RegisterTablet(Pass("h", "c", "nfc"), null, "anna@b.it", null, "Anna", "Rossi", null, true, false, "it", "dev1")
        val user = await(Result<CurrentUser>().also { client.postRegisterFromTablet(register, it) })
        assertEquals("Anna", user.value!!.first_name)
        // The first field of Pass is sent nested as pass.hash_pass.
        assertEquals("h", body(server.requestsTo("POST /api/partner/v1/users").single()).getAsJsonObject("pass")["hash_pass"].asString)
    }

    @Test
    fun receiptsAndPrizes() {
        server.answer("POST /api/partner/v1/receipts", 200 to """{"receipt_coins":12,"receipt_amount":12.5}""")
        val receipt = ReceiptPost("u1", 12.5, "h", null, false, false, false, true, false)
        val answer = await(Result<ReceiptResponse>().also { client.postReceipts(receipt, it) })
        assertEquals(12, answer.value!!.receipt_coins)
        // The receipt's 12.5 is sent as "amount".
        assertEquals(12.5, body(server.requestsTo("POST /api/partner/v1/receipts").single())["amount"].asDouble, 0.0)

        server.answer("POST /api/partner/v1/prizes", 412 to """{"error":true,"message":"Monete insufficienti"}""")
        val prize = PrizePost("p1", "u1", "h", null, 50, 10, false, true, false)
        // A 412 with a message is reported in the Result's code and message, like the 401 above.
        val refused = await(Result<GenericError<*>>().also { client.postGift(prize, it) })
        assertEquals(412, refused.code)
        assertEquals("Monete insufficienti", refused.message)
    }

    @Test
    fun walletHistoryAndEmail() {
        server.answer("GET /api/partner/v1/wallet/history", 200 to """[{"amount":5.0,"created_at":"2026-01-02T10:00:00.000Z"}]""")
        val history = await(Result<List<Receipt>>().also { client.getWalletHistory("u1", it) })
        assertEquals(5.0, history.value!!.single().amount, 0.0)
        assertEquals("user_id=u1", server.requestsTo("GET /api/partner/v1/wallet/history").single().query)

        server.answer("POST /api/partner/v1/pass/send_wallet_email", 200 to """{"error":false}""")
        // postWalletEmail takes no callback, so the test waits until the server has recorded the
        // request.
        client.postWalletEmail("u1")
        awaitMain { server.requestsTo("POST /api/partner/v1/pass/send_wallet_email").isNotEmpty() }
        assertEquals("u1", body(server.requestsTo("POST /api/partner/v1/pass/send_wallet_email").single())["user_id"].asString)
    }

    @Test
    fun aRefusedTokenIsRefreshedAndTheCallRepeated() {
        // The products path answers 401 the first time and 200 with an empty list the second. The
        // refresh answers with a new token pair.
        server.answer("GET /api/partner/v1/products", 401 to """{"error":true,"message":"jwt expired"}""", 200 to "[]")
        server.answer("POST /auth/refresh_token", 200 to """{"token":"t2","refresh_token":"r2"}""")
        val products = await(Result<List<Product>>().also { client.getProducts(false, it) })
        assertEquals(0, products.value!!.size)
        // The first call carries t1 and the repeat after the refresh carries t2. The refresh
        // itself sends the stored r1.
        assertEquals(listOf("t1", "t2"), server.requestsTo("GET /api/partner/v1/products").map { it.token })
        assertEquals("r1", body(server.requestsTo("POST /auth/refresh_token").single())["refresh_token"].asString)
        assertEquals("t2", prefs().getString("token", ""))
        assertEquals("r2", prefs().getString("refresh_token", ""))
        // A refresh that succeeds leaves authentication in place.
        assertFalse(RestClient.isAuthenticationLost())
    }

    @Test
    fun aRefusedRefreshLosesAuthenticationWithItsReason() {
        val reasons = mutableListOf<AuthFailureReason>()
        // The listener collects each reason reported, so the test can count them.
        RestClient.setAuthenticationLostListener { reasons.add(it) }
        server.answer("GET /api/partner/v1/products", 401 to """{"error":true,"message":"jwt expired"}""")
        // The refused refresh carries the reason device_removed_from_shop, which reaches the
        // listener as DeviceRemovedFromShop.
        server.answer("POST /auth/refresh_token", 401 to """{"error":true,"reason":"device_removed_from_shop"}""")
        val first = await(Result<List<Product>>().also { client.getProducts(false, it) })
        // Made after authentication is already lost, this call also ends with 401. The refresh
        // path is hit only once, and the listener hears a single reason.
        val second = await(Result<List<Product>>().also { client.getProducts(false, it) })
        assertEquals(401, first.code)
        assertEquals(401, second.code)
        assertEquals(listOf<AuthFailureReason>(AuthFailureReason.DeviceRemovedFromShop), reasons)
        assertTrue(RestClient.isAuthenticationLost())
        // Losing authentication empties the stored token.
        assertEquals("", prefs().getString("token", ""))
        assertEquals(1, server.requestsTo("POST /auth/refresh_token").size)
        // Removed so the app-wide listener doesn't reach later tests.
        RestClient.setAuthenticationLostListener(null)
    }
}
