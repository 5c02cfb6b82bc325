/*
 * The phone keypad (and the customer it finds): a phone number typed on the scanner's keypad is searched at the
 * REST stand-in, the customer found opens the Tapp screen in his language; the idle scanner times
 * out. A class of its own: the keypad's keys and save key appear through recompositions, which the
 * first test of a process gets.
 */
package com.lorrerio.attivitapp_tablet.checkin

import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.ui.QrCodeActivity
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.testutil.Screen
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class)
class PhoneKeypadTest {
    private lateinit var app: AttivitApplication
    private lateinit var counter: Counter

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as AttivitApplication
        counter = Counter(app)
    }

    @After
    fun tearDown() = counter.close()

    private val opened = mutableListOf<String>()

    /** The activities started in this test (kept: a condition of Counter.await is read once more at its end). */
    private fun started(): List<String> =
        opened.apply { addAll(generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }) }

    @Test
    fun phoneTypedOnTheKeypadFindsTheCustomerInHisLanguageAndTheIdleScannerTimesOut() {
        counter.tablet.addProperty("is_standalone", true)
        counter.marco.addProperty("language", "en")
        counter.rest()
        counter.open()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("it")
        Robolectric.buildActivity(QrCodeActivity::class.java).setup()
        counter.idle(50)
        "3401234567".forEach { digit -> click(key(digit.toString())) }
        // the save key (an icon, no text) beside 0, shown once the number is valid
        val zero = key("0")
        val keys = zero.parent!!.children
        click(keys[keys.indexOfFirst { it.id == zero.id } + 1])
        // the REST stand-in finds Marco by the phone typed; his language is set before the Tapp screen
        counter.await { TappActivity::class.java.name in started() }
        assertEquals("user-1", CurrentUser.getInstance()!!.id)
        assertEquals("en", LocaleHelper.getLocale(app))
        // and his Tapp screen speaks it
        Robolectric.buildActivity(TappActivity::class.java).setup()
        counter.idle(100)
        assertTrue(Screen.shows("Your coins"))

        val idle = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        counter.idle(30_000)
        assertTrue(idle.isFinishing)
        assertNull(CurrentUser.getInstance())
    }

    /** The keypad's key showing [digit] (a clickable parent holding only that text). */
    private fun key(digit: String): SemanticsNode = Screen.nodes().last { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text == digit &&
            node.parent?.config?.getOrNull(SemanticsActions.OnClick) != null
    }.parent!!

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        counter.idle(20)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun noRealHost() = System.setProperty(RestClient.BASE_URL_PROPERTY, Counter.DEAD_URL).let {}

        @JvmStatic @AfterClass
        fun clear() = System.clearProperty(RestClient.BASE_URL_PROPERTY).let {}
    }
}
