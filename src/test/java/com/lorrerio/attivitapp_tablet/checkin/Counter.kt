/*
 * The counter the check-in tests start from: the seed's shop (stubs/hosts/data/seed.json) with this
 * device as its tablet, paired and online, its customer Marco, the main looper's clock, and the
 * REST stand-in serving that seed with a token of this device.
 */
package com.lorrerio.attivitapp_tablet.checkin

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ChannelState
import io.ably.lib.types.ClientOptions
import java.lang.reflect.Modifier
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer
import stubs.hosts.RestServer

class Counter(private val app: Application) {
    val seed: JsonObject = JsonParser.parseString(Files.readString(Path.of("stubs/hosts/data/seed.json"))).asJsonObject
    val shop: JsonObject = seed.getAsJsonArray("shops")[0].asJsonObject
    val tablet: JsonObject = shop.getAsJsonArray("devices")[0].asJsonObject
    val phone: JsonObject = shop.getAsJsonArray("devices")[1].asJsonObject
    val marco: JsonObject = seed.getAsJsonArray("users")[0].asJsonObject
    private var server: RestServer? = null
    private var realtime: RealtimeServer? = null
    private val clients = mutableListOf<AblyRealtime>()
    private val channelShop = AblyHandler::class.java.getDeclaredField("channel_shop").apply { isAccessible = true }

    init {
        // the app's crash handler would end the test VM on a failure off the main thread
        Thread.setDefaultUncaughtExceptionHandler(null)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // frames (and the pages' endless animations) only as the clock is moved on
        ShadowChoreographer.setPaused(true)
        PayFirstFlow.reset()
        tablet.addProperty("device_id", CurrentDevice.getInstance().device_id)
        // one process, one application: the data handler of an earlier test's one is dropped
        TabletDataHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AblyHandler.getInstance(app).setDataHandler(TabletDataHandler.getInstance(app))
        // the halt timer (on a rooted device, as the root stand-in answers) needs the power-off hour
        shop.addProperty("devices_turn_off_at", 23)
    }

    /** The shop as the app holds it once loaded, paired and online. */
    fun open(): CurrentShop {
        val current = Gson().fromJson(shop, CurrentShop::class.java)
        StatusManager.updateCurrentShop(current)
        StatusManager.updateIsPaired(true)
        StatusManager.updateIsInternetAvailable(true)
        return current
    }

    /** Marco (or the customer given) becomes the current user, as a network answer. */
    fun customer(user: JsonObject = marco) {
        user.addProperty("from_network", true)
        CurrentUser.copy(Gson().fromJson(user, CurrentUser::class.java))
    }

    /** The REST stand-in on this seed, the app's client pointed at it with this device's token. */
    fun rest() {
        val file = Files.createTempFile("seed", ".json")
        Files.writeString(file, seed.toString())
        server = RestServer(0, file).also { it.start() }
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server!!.port()}/")
        RestClient.init(app)
        val claims = JsonObject()
        claims.addProperty("device_id", CurrentDevice.getInstance().device_id)
        claims.addProperty("shop_id", shop["id"].asString)
        claims.addProperty("admin_id", "adm-1")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", Jwt.sign(claims, "rest-stand-in-key")).commit()
    }

    /**
     * The shop's channel on the realtime stand-in, joined by the paired phone (the data it hears is
     * returned) and by this tablet as the channel AblyHandler publishes on.
     */
    fun channel(): List<String> {
        val port = ServerSocket(0).use { it.localPort }
        realtime = RealtimeServer(port).also { it.start() }
        fun join(id: String) = AblyRealtime(ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = "127.0.0.1"; this.port = port; tls = false
            useBinaryProtocol = false; clientId = id; token = Jwt.realtimeToken(id, 600); echoMessages = false
        }).also { clients.add(it) }.channels.get(shop["id"].asString)
        val heard = CopyOnWriteArrayList<String>()
        val phoneId = phone["device_id"].asString
        join(phoneId).apply { subscribe { heard.add(it.data as String) }; presence.enter(null, null) }
        val tabletChannel = join(tablet["device_id"].asString).apply { attach() }
        await { tabletChannel.state == ChannelState.attached && tabletChannel.presence.get(false).any { it.clientId == phoneId } }
        channelShop.set(null, tabletChannel)
        return heard
    }

    fun close() {
        server?.stop()
        clients.forEach { it.close() }
        channelShop.set(null, null)
        realtime?.stop(1000)
        System.setProperty(RestClient.BASE_URL_PROPERTY, DEAD_URL)
        // the next test's application installs the manifest's providers again, which set these up
        FirebaseApp.clearInstancesForTest()
        MlKitContext::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper (10 ms a step, about 10 s at most) until [condition] holds: answers of other threads. */
    fun await(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps++ < 500) {
            idle(10)
            Thread.sleep(20)
        }
        assertTrue("not reached in time", condition())
    }

    companion object {
        /** Set before the application starts, so nothing of a test reaches a real host. */
        const val DEAD_URL = "http://127.0.0.1:9/"
    }
}
