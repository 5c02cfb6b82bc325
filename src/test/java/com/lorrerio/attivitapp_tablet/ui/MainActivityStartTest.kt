/*
 * At start, AttivitApplication.onCreate registers the updater-infos receiver and schedules the ping
 * alarm. With no token stored, the launcher opens the onboarding and finishes. A refused
 * token whose refresh is refused too loses the authentication, and the Application opens the
 * onboarding with the reason's message.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.AuthFailureReason
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.userMessage
import com.lorrerio.restlibrary.onboarding.OnBoardingActivity
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.testutil.AppRunner
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.hosts.RestServer

// MainActivity runs in the manifest's AttivitApplication, whose onCreate needs the default
// FirebaseApp: AppRunner has the manifest's content providers created first, as Android does.
@RunWith(AppRunner::class)
@Config(application = AttivitApplication::class)
class MainActivityStartTest {

    @After
    fun tearDown() {
        // The queue is bound to this test's Application; the crash handler is the process's.
        forgetRestQueue()
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    @Test
    fun withoutTokenOrWhenTheTokenIsLostTheOnboardingOpens() {
        val app: Application = RuntimeEnvironment.getApplication()
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("INTENT_UPDATER_INFOS") })
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .any { shadowOf(it.operation).savedIntent.component?.className == AttivitApplication.AlarmReceiver::class.java.name })
        CurrentDevice.init(app)
        RestClient.init(app)
        StatusManager.updateCurrentShop(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()

        // The refused token (one AttivitApplication a test VM: its content providers initialize once).
        val server = RestServer(0, Path.of("stubs/hosts/data/seed.json"))
        server.start()
        try {
            System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.port()}/")
            RestClient.init(app)
            RestClient.resetAuthenticationLostState()
            StatusManager.updateCurrentShop(null)
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("token", "expired").putString("refresh_token", "unknown").putString("id", "shop-1").commit()
            var code: Int? = 0
            RestClient.getInstance().getProducts(false, object : GenericCallback<List<com.lorrerio.restlibrary.model.Product>> {
                override fun success(t: List<com.lorrerio.restlibrary.model.Product>) { code = 200 }
                override fun failure(error_code: Int?, error_string: String?) { code = error_code }
            })
            val end = System.currentTimeMillis() + 10_000
            while (code == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(401, code)
            assertTrue(RestClient.isAuthenticationLost())
            val started = shadowOf(app).nextStartedActivity
            assertEquals(OnBoardingActivity::class.java.name, started.component!!.className)
            assertEquals(userMessage(AuthFailureReason.RefreshTokenExpired, app), started.getStringExtra("extra_auth_failure_message"))
        } finally {
            server.stop()
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
            RestClient.resetAuthenticationLostState()
        }
    }

    companion object {
        private var handler: Thread.UncaughtExceptionHandler? = null

        // The app's crash handler (installed by its content provider and Application) is the
        // process's: the tests that follow get the one from before.
        @JvmStatic @BeforeClass
        fun keepHandler() { handler = Thread.getDefaultUncaughtExceptionHandler() }
    }
}
