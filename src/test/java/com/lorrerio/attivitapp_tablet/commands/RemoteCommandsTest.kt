/*
 * The remote commands that AttivitApplication registers, dispatched by
 * CommandsManager as a "command" message for this device. Root commands reach the root shell
 * stand-in (stubs/libsu), which prints them and runs none; the REST calls go to a local server.
 * force_ping runs in RealtimeEndToEndTest (it re-enters presence on the channel), message
 * and the recipient filter in CommandsManagerTest.
 */
package com.lorrerio.attivitapp_tablet.commands

import android.app.ActivityManager
import android.app.Application
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.google.gson.JsonParser
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.attivitapp.commands.Logcat
import com.lorrerio.restlibrary.attivitapp.commands.Message
import com.lorrerio.restlibrary.attivitapp.commands.Reboot
import com.lorrerio.restlibrary.attivitapp.commands.RemoveData
import com.lorrerio.restlibrary.attivitapp.commands.Update
import com.lorrerio.restlibrary.attivitapp.commands.UpdateProducts
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.restlibrary.commands.CommandsManager
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.utils.UpdatesHandler

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.MessageDigest

/**
 * Runs under Robolectric with a plain Application, so nothing is registered at startup; setUp adds
 * the command types to CommandsManager itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteCommandsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Collects everything written to System.out once setUp redirects it. shell() reads it under
     * the buffer's own monitor because some commands finish on other threads, which the awaitMain
     * calls wait for.
     */
    private val printed = ByteArrayOutputStream()
    /**
     * The real stream is kept so tearDown can restore it; otherwise later tests would keep
     * printing into this buffer.
     */
    private val stdout = System.out
    private lateinit var server: TestServer

    /**
     * Addresses the message to this device's own id so that CommandsManager's recipient filter
     * accepts it. The data text is spliced in as raw JSON, so callers pass an object literal, for
     * example {"update_url":"…","md5":"…"}.
     */
    private fun command(action: String, data: String = "{}") = JsonParser.parseString(
        """{"recipient_id":"${CurrentDevice.getInstance().device_id}","action":"$action","data":$data}""").asJsonObject

    /**
     * Returns what handleData returns; the tests assert it is true for each action they register.
     */
    private fun run(action: String, data: String = "{}") = CommandsManager.getInstance().handleData(app, command(action, data))

    /** What the root shell stand-in was given. */
    private fun shell() = synchronized(printed) { printed.toString() }.lines()
        .filter { it.startsWith(SHELL) }.map { it.removePrefix(SHELL) }

    @Before
    fun setUp() {
        // A fresh local server for each test, whose URL becomes the REST base URL before
        // RestClient.init.
        server = TestServer()
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        CurrentDevice.init(app)
        RestClient.init(app)
        // Drops any REST queue an earlier test left behind, so the events and requests of this
        // test go through a new one.
        forgetRestQueue()
        // With no current shop, update_products starts unauthenticated, which the first half of
        // that test depends on.
        StatusManager.updateCurrentShop(null)
        // as AttivitApplication.registerGcmMessages does
        listOf(ForcePing.getInstance(), Reboot.getInstance(), Update.getInstance(), Message.getInstance(),
            Logcat.getInstance(), RemoveData.getInstance(), UpdateProducts.getInstance())
            .forEach { CommandsManager.getInstance().addMessageType(it) }
        // Redirected last, with autoflush on, so each shell line reaches the buffer as soon as it
        // is printed.
        System.setOut(PrintStream(printed, true))
    }

    @After
    fun tearDown() {
        System.setOut(stdout)
        server.close()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
        // Forgets the queue again so jobs queued here, such as the turn-off event, cannot run
        // during the next test.
        forgetRestQueue()
    }

    @Test
    fun rebootSendsTheTurnOffEventAndRebootsThroughTheRootShell() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        // The events endpoint is answered before the command runs, because the turn-off event is
        // sent in the background after the reboot line has been printed.
        server.answer("POST /api/partner/v1/events", 200 to "{}")
        assertTrue(run("reboot"))
        assertEquals("reboot", shell().last())
        awaitMain { server.requestsTo("POST /api/partner/v1/events").isNotEmpty() }
        val event = JsonParser.parseString(server.requestsTo("POST /api/partner/v1/events").single().body).asJsonObject
        assertEquals("turn", event["type"].asString)
        assertEquals("off", event["value"].asString)
    }

    @Test
    fun updateShowsTheHardBlockDownloadsAndInstallsOnlyAFileWithTheGivenMd5() {
        val apk = "apk of version 2"
        // Lowercase hex with two digits per byte, which gives the 32-character form the command's
        // md5 field is compared against.
        val md5 = MessageDigest.getInstance("MD5").digest(apk.toByteArray()).joinToString("") { "%02x".format(it) }
        server.answer("GET /AttivitappTablet.apk", 200 to apk)
        // The update counts as finished once a progress broadcast carries progress_app -1; the
        // default of 0 keeps broadcasts without that extra from matching.
        val ended = { shadowOf(app).broadcastIntents.any {
            it.action == UpdatesHandler.INTENT_APP_UPDATE_PROGRESS && it.getIntExtra("progress_app", 0) == -1 } }

        assertTrue(run("update_app", """{"update_url":"${server.url}/AttivitappTablet.apk","md5":"$md5"}"""))
        awaitMain(ended)
        // This pops the first started activity, which is the hard-block screen opened before the
        // download starts.
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(MessageDialogActivity::class.java.name, screen.component!!.className)
        assertTrue(screen.getBooleanExtra("hard_block", false))
        val file = app.externalCacheDir!!.absolutePath + "/AttivitappTablet.apk"
        assertTrue(shell().contains("pm install -r -d $file && sleep 5 && am start -n com.lorrerio.attivitapp_tablet/.ui.MainActivity"))
        assertEquals(1, shell().count { it.contains("am start") }) // the app is started again once

        // a download whose MD5 differs is thrown away, not installed
        shadowOf(app).clearBroadcastIntents()
        // Clearing both the broadcasts and the printed lines means ended waits for the second
        // run's -1, and the shell checks see only the second run's output.
        synchronized(printed) { printed.reset() }
        run("update_app", """{"update_url":"${server.url}/AttivitappTablet.apk","md5":"${"0".repeat(32)}"}""")
        awaitMain(ended)
        assertFalse(shell().any { it.startsWith("pm install") })
        // The mismatching download is deleted as well as left uninstalled.
        assertFalse(java.io.File(file).exists())

        // a download that the server refuses shows the error screen and installs nothing
        server.answer("GET /Missing.apk", 404 to "not found")
        var errorShown = false
        run("update_app", """{"update_url":"${server.url}/Missing.apk"}""")
        // Broadcasts were not cleared before this run, so ended cannot be used here. Instead, each
        // poll drains every queued activity; the hard-block screens carry the extra, so only the
        // error screen sets errorShown.
        awaitMain {
            // the error screen, after the hard block that every update opens
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { if (!it.hasExtra("hard_block")) errorShown = true }
            errorShown
        }
        assertFalse(shell().any { it.startsWith("pm install") })
    }

    @Test
    fun removeDataClearsTheAppData() {
        assertTrue(run("remove_data"))
        // remove_data is checked through the ActivityManager shadow's flag for cleared user data.
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    @Test
    fun updateProductsReloadsTheShopsProductsAndCoversOnlyWhenAuthenticated() {
        server.answer("GET /api/partner/v1/shops/shop-1/", 200 to SHOP)
        server.answer("GET /api/partner/v1/products", 200 to """[{"id":"prod-9","name":"Tè","coins":30}]""")
        server.answer("GET /api/partner/v1/tablet_covers", 200 to "[]")

        assertTrue(run("update_products"))
        // With no shop there is nothing to wait for, so a short sleep gives any request time to
        // arrive before the check that none did.
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())

        // The same SHOP JSON is parsed into the current shop, and its token t1 is then expected on
        // the requests.
        val shop = Gson().fromJson(SHOP, CurrentShop::class.java)
        shop.token = "t1"
        StatusManager.updateCurrentShop(shop)
        run("update_products")
        awaitMain { server.requestsTo("GET /api/partner/v1/tablet_covers").isNotEmpty() }
        // The shop's empty product list is replaced by the single served product, prod-9.
        assertEquals("prod-9", StatusManager.currentShopData.value!!.products!!.single().id)
        assertEquals("t1", server.requests.first().token)
    }

    @Test
    fun logcatIsCutToTheMessageLimitWithoutSplittingACharacter() {
        // the device's logcat binary is not on this machine: the command is taken and publishes nothing
        assertTrue(run("logcat"))
        val logcat = Logcat.getInstance()
        // cut counts UTF-16 chars: 30,001 'é' come back as 30,000.
        assertEquals(30_000, logcat.cut("é".repeat(30_001)).length)
        // "a" plus 15,000 surrogate pairs is 30,001 chars. A cut at 30,000 would keep half of the
        // last pair it reaches, so that pair is dropped, leaving 1 + 2 × 14,999 = 29,999.
        assertEquals(1 + 2 * 14_999, logcat.cut("a" + "\uD83D\uDE00".repeat(15_000)).length)
        assertEquals("short", logcat.cut("short"))
    }

    companion object {
        /**
         * Prefix of each line the root shell prints; shell() keeps only these lines and strips it.
         */
        private const val SHELL = "[root shell stand-in] "
        private const val SHOP = """{"id":"shop-1","name":"Bottega","devices":[],"products":[],"has_subscription":false}"""
    }
}
