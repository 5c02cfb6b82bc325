/*
 * Test helper for the Tapp-screen jobs: runs the hosts' stand-ins (REST seeded from
 * stubs/hosts/data/seed.json, realtime) for one test, pairs this tablet with the code the REST
 * stand-in prints, loads the shop through LoginHandler, runs the TabletAblyService the app starts on
 * shop ready, and joins the shop's channel as the paired phone (presence, received messages,
 * publish). The user lookup is the REST search as the standalone lookup makes it, marked from the
 * network as the lookup would. Singletons of an earlier test's Application are dropped first, as a
 * new process would have none.
 */
package com.lorrerio.attivitapp_tablet

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lorrerio.testutil.Screen
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.utils.GenericCallback
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Modifier
import java.net.ServerSocket
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer
import stubs.hosts.RestServer

class TappSession : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as AttivitApplication
    val rest = RestServer(0, Path.of("stubs/hosts/data/seed.json"))
    private val realtimePort = ServerSocket(0).use { it.localPort }
    private val realtime = RealtimeServer(realtimePort)
    private var phone: AblyRealtime? = null
    private lateinit var channel: Channel
    /** The "data" messages the paired phone received, as JSON text. */
    val received = CopyOnWriteArrayList<String>()

    class Answer<T> : GenericCallback<T> {
        @Volatile var done = false
        var value: T? = null
        var code: Int? = null
        override fun success(t: T) { value = t; done = true }
        override fun failure(error_code: Int?, message: String?) { code = error_code; done = true }
    }

    init {
        // The crash handler would end the test VM on an uncaught exception: let JUnit report it.
        Thread.setDefaultUncaughtExceptionHandler(null)
        for (type in listOf(AblyHandler::class.java, TabletDataHandler::class.java, LoginHandler::class.java))
            type.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
                (field.get(null) as? AblyHandler)?.close()
                field.set(null, null)
            }
        AblyHandler.getInstance(app).setDataHandler(TabletDataHandler.getInstance(app))
        CurrentUser.setNull()
        // Sounds: every raw resource plays as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        rest.start()
        realtime.start()
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${rest.port()}/")
        System.setProperty("attivitapp.realtime.host", "127.0.0.1")
        System.setProperty("attivitapp.realtime.port", realtimePort.toString())
        System.setProperty("attivitapp.realtime.tls", "false")
        RestClient.init(app)
        RestClient.resetAuthenticationLostState()
        CurrentDevice.init(app)
        StatusManager.updateCurrentShop(null)
        StatusManager.updateIsPaired(false)
        StatusManager.updateIsInternetAvailable(true)
    }

    fun awaitMain(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            frame()
            Thread.sleep(5)
        }
        assertTrue("no $what", condition())
    }

    /** Runs the main looper through the next frames (Compose draws a changed state on a frame). */
    fun frame(millis: Long = 16) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Clicks the node showing text (Screen.click) and lets the screen redraw. */
    fun click(text: String) {
        Screen.click(text)
        frame(100)
    }

    fun <T> await(answer: Answer<T>): Answer<T> = answer.also { awaitMain("answer") { it.done } }

    /** Pairs, loads the shop, connects the realtime channel and joins it as the paired phone. */
    fun start(): TappSession {
        val rc = RestClient.getInstance()
        val shop = await(Answer<List<LoginUser>>().also { rc.findAdmin(ADMIN, it) }).value!!.first().shops!!.first()
        val deviceId = CurrentDevice.getInstance().device_id
        val printed = printed { await(Answer<DevicePairingRequestResponse>().also { rc.requestDevicePairing(deviceId, shop.id, ADMIN, it) }) }
        val code = Regex("PAIRING CODE (\\d{6})").find(printed)!!.groupValues[1]
        val auth = await(Answer<Token>().also { rc.postAuthenticate(deviceId, ADMIN, shop, code, it) }).value!!
        LoginHandler.getInstance(app).apply { setAuthCallback(Answer()); shopGet(auth) }
        awaitMain("shop") { StatusManager.isShopReady.value == true }
        // The service the application starts on shop ready, run as Android would.
        Robolectric.buildService(TabletAblyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val options = ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = realtimeHost; port = realtimePort; tls = false
            useBinaryProtocol = false; clientId = PHONE; token = Jwt.realtimeToken(PHONE, 3600); echoMessages = false
        }
        phone = AblyRealtime(options)
        channel = phone!!.channels.get(StatusManager.currentShopData.value!!.id)
        channel.subscribe { m: Message -> if (m.name == "data") received.add(m.data.toString()) }
        channel.presence.enterClient(PHONE, null, null)
        awaitMain("pairing") { StatusManager.isPaired.value == true && AblyHandler.getInstance(app).isConnected }
        return this
    }

    /** The customer found by the lookup (REST search by phone), made current as the lookup does. */
    fun lookup(phone: String = "+393401234567", edit: (JsonObject) -> Unit = {}): CurrentUser {
        val user = await(Answer<CurrentUser>().also { RestClient.getInstance().getSearchUserByPhone(phone, true, it) }).value!!
        val json = Gson().toJsonTree(user).asJsonObject.apply { addProperty("from_network", true); edit(this) }
        CurrentUser.copy(Gson().fromJson(json, CurrentUser::class.java))
        return CurrentUser.getInstance()!!
    }

    /**
     * Taps the Compose node showing text, in the top window that shows it (cards and tiles react to
     * touches, not to semantics actions).
     */
    fun tap(text: String) {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val (root, node) = WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }.flatMap { root ->
            all(root.semanticsOwner.unmergedRootSemanticsNode)
                .filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true }
                .map { root to it }
        }.lastOrNull() ?: throw AssertionError("no \"$text\" in ${Screen.texts()}")
        val center = node.boundsInWindow.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            root.view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, center.x, center.y, 0))
        frame(100)
    }

    /** What runs in block prints (the stand-ins print what they did). */
    fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    /** The paired phone publishes a data message on the shop's channel. */
    fun phoneSends(json: String) = channel.publish(Message("data", json, PHONE), null)

    /** Waits for the phone to receive a data message with this key, and returns it. */
    fun phoneReceives(key: String) = JsonParser.parseString(
        run { awaitMain("message with $key") { received.any { it.contains("\"$key\"") } }; received.first { it.contains("\"$key\"") } }
    ).asJsonObject

    /** The activities started since the last call, in order. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    override fun close() {
        // The screens of this test end as they do when the paired device goes.
        StatusManager.updateIsPaired(false)
        shadowOf(Looper.getMainLooper()).idle()
        // The next test's Application installs ML Kit's content provider again, as a new process
        // would: ML Kit keeps its context in a static field that the sandbox shares.
        val mlKit = MlKitContext::class.java
        mlKit.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == mlKit }
            .forEach { it.isAccessible = true; it.set(null, null) }
        phone?.close()
        AblyHandler.getInstance(app).close()
        rest.stop()
        realtime.stop(100)
        for (key in listOf(RestClient.BASE_URL_PROPERTY, "attivitapp.realtime.host", "attivitapp.realtime.port", "attivitapp.realtime.tls"))
            System.clearProperty(key)
    }

    companion object {
        const val ADMIN = "admin@bottega.test"
        const val PHONE = "phone-demo-1"
    }
}
