/*
 * The realtime path end to end: TabletAblyService hands the shop's realtime token to the
 * app's AblyHandler, which connects through ably-java (its Android path, under Robolectric) to the
 * realtime stand-in (stubs.hosts.RealtimeServer) and meets a paired phone there (a second ably-java
 * client). The phone's presence pairs the tablet and its leaving unpairs it after the debounce;
 * its data messages reach TabletDataHandler, those for another device and a malformed one are
 * dropped; its command for this device runs (force_ping: a ping and presence again), one for
 * another device doesn't; the tablet's outgoing message reaches the phone.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Application
import android.content.Intent
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.commands.ForcePing
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.commands.CommandsManager
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.utils.AttivitappPowerManager
import com.lorrerio.restlibrary.utils.NetworkInfos

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import io.ably.lib.types.PresenceMessage

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealtimeEndToEndTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val port = ServerSocket(0).use { it.localPort }
    private val realtime = RealtimeServer(port)
    private val rest = TestServer()
    private var phone: AblyRealtime? = null
    private lateinit var me: String

    @Before
    fun setUp() {
        realtime.start()
        System.setProperty("attivitapp.realtime.host", "127.0.0.1")
        System.setProperty("attivitapp.realtime.port", port.toString())
        System.setProperty("attivitapp.realtime.tls", "false")
        System.setProperty(RestClient.BASE_URL_PROPERTY, rest.url)
        CurrentDevice.init(app)
        me = CurrentDevice.getInstance().device_id
        RestClient.init(app)
        NetworkInfos.init(app)
        AttivitappPowerManager.init(app)
        StatusManager.updateIsInternetAvailable(true)
        StatusManager.updateIsPaired(false)
        // the singletons of an earlier test hold another device id and Application
        for (c in listOf(AblyHandler::class.java, TabletDataHandler::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val shop = Gson().fromJson("""{"id":"shop-1","name":"Bottega","products":[],
            "devices":[{"device_id":"$me","paired_device":"$PHONE","is_standalone":false}]}""", CurrentShop::class.java)
        shop.token = "t1"
        StatusManager.updateCurrentShop(shop)
        // as AttivitApplication.onCreate joins them
        CommandsManager.getInstance().addMessageType(ForcePing.getInstance())
        AblyHandler.getInstance(app).setDataHandler(TabletDataHandler.getInstance(app))
    }

    @After
    fun tearDown() {
        phone?.close()
        AblyHandler.getInstance(app).close()
        realtime.stop(1000)
        rest.close()
        forgetRestQueue()
        listOf("attivitapp.realtime.host", "attivitapp.realtime.port", "attivitapp.realtime.tls", RestClient.BASE_URL_PROPERTY)
            .forEach { System.clearProperty(it) }
    }

    @Test
    fun tabletAndPairedPhoneTalkOverTheRealtimeStandIn() {
        val heard = CopyOnWriteArrayList<Message>()
        val phoneOptions = ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = "127.0.0.1"; this.port = this@RealtimeEndToEndTest.port; tls = false
            useBinaryProtocol = false; clientId = PHONE; token = Jwt.realtimeToken(PHONE, 600); echoMessages = false
        }
        val phoneChannel = AblyRealtime(phoneOptions).also { phone = it }.channels.get("shop-1")
        phoneChannel.subscribe { heard.add(it) }
        val present = { id: String -> phoneChannel.presence.get(false).any { it.clientId == id } }

        // the shop is ready: the app starts the service with the shop's realtime token
        Robolectric.buildService(TabletAblyService::class.java,
            Intent().putExtra("ablyToken", Jwt.realtimeToken(me, 600))).create().startCommand(0, 1)
        awaitMain { present(me) }
        assertEquals(true, StatusManager.isAblyConnected.value)
        assertEquals(false, StatusManager.isPaired.value)

        phoneChannel.presence.enterClient(PHONE)
        awaitMain { StatusManager.isPaired.value == true }

        // data: for another device and malformed ones are dropped, the error for this one is broadcast
        phoneChannel.publish(Message("data", """{"recipient_id":"tablet-other","error":true,"error_code":500}""", PHONE))
        phoneChannel.publish(Message("data", """{"recipient_id":"$me","error":""", PHONE))
        phoneChannel.publish(Message("data", "ping", PHONE))
        phoneChannel.publish(Message("data", """{"recipient_id":"$me","error":true,"error_code":412}""", PHONE))
        awaitMain { shadowOf(app).broadcastIntents.any { it.action == "ACTION_ERROR" } }
        assertEquals(listOf(412), shadowOf(app).broadcastIntents.filter { it.action == "ACTION_ERROR" }.map { it.getIntExtra("error_code", 0) })

        // commands: only the one for this device runs
        rest.answer("POST /api/partner/v1/devices", 200 to "{}")
        val updates = CopyOnWriteArrayList<PresenceMessage>()
        phoneChannel.presence.subscribe(PresenceMessage.Action.update) { updates.add(it) }
        phoneChannel.publish(Message("command", """{"recipient_id":"tablet-other","action":"force_ping"}""", PHONE))
        phoneChannel.publish(Message("command", """{"recipient_id":"$me","action":"force_ping"}""", PHONE))
        awaitMain { rest.requestsTo("POST /api/partner/v1/devices").isNotEmpty() && updates.any { it.clientId == me } }
        Thread.sleep(300)
        val ping = rest.requestsTo("POST /api/partner/v1/devices").single()
        assertEquals(me, JsonParser.parseString(ping.body).asJsonObject["device_id"].asString)

        // outgoing: the tablet's wallet request for the current customer reaches the phone under the tablet's id
        com.lorrerio.restlibrary.model.CurrentUser.copy(com.lorrerio.restlibrary.model.CurrentUser().apply { id = "user-1" })
        TabletDataHandler.getInstance(app).sendWalletRequest(5)
        awaitMain { heard.isNotEmpty() }
        assertEquals(me, heard.single().clientId)
        val request = JsonParser.parseString(heard.single().data as String).asJsonObject
        assertEquals(true, request["wallet"].asBoolean)
        assertEquals(5, request["amount"].asInt)

        // the phone leaves: lost only after 60 s
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(6)) // the checks after entering presence
        assertEquals(true, StatusManager.isPaired.value)
        val tabletPresence = AblyHandler.getInstance(app).ably!!.channels.get("shop-1").presence
        phoneChannel.presence.leaveClient(PHONE)
        awaitMain { tabletPresence.get(false).none { it.clientId == PHONE } }
        Thread.sleep(300) // the leave listener posts the delayed check from the client's thread
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals(true, StatusManager.isPaired.value)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(false, StatusManager.isPaired.value)
        assertTrue(present(me))
    }

    companion object {
        private const val PHONE = "phone-1"
    }
}

/**
 * The app keeps one REST queue for the process, and its timing follows the test's clock: one that a
 * test used and then moved the clock on, or left with a job waiting for a token, is stopped and
 * forgotten, so that a later test starts its own.
 */
internal fun forgetRestQueue() {
    val field = RestQueuePersistManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
    val queue = field.get(null) as RestQueuePersistManager? ?: return
    queue.jobManager.stop()
    field.set(null, null)
}
