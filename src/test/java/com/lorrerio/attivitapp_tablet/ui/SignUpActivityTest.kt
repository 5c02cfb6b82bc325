/*
 * The sign-up against the REST stand-in: the sign-up wizard that a 404 opens, typed on its own
 * keyboards (e-mail, names, birthday, consents, postRegisterFromTablet, then the Tapp screen), its
 * checks (bad e-mail, empty last name, empty birthday, no consent answer), an error answer, the
 * timeout, an account found and merged (postReplacePass), the giftcard recipient (postGiftcardPass)
 * and the welcome gendered by the name dictionary.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.os.Looper
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpBirthdayFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpNameFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpResultFragment
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Keys
import com.lorrerio.testutil.Screen
import com.lorrerio.testutil.ShopSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.hosts.RestServer
import java.time.Duration

/**
 * The looper is PAUSED, so posted work and timers run only when a test idles it. The qualifiers
 * give every test the same 1280×800 dp landscape screen that Screen and Keys act on.
 */
@RunWith(AppRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class SignUpActivityTest {
    private lateinit var server: RestServer
    /**
     * Set by open(). The getters below read it afresh on each use.
     */
    private lateinit var controller: ActivityController<SignUpActivity>
    private val app get() = RuntimeEnvironment.getApplication() as AttivitApplication
    private val activity get() = controller.get()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // the app's restart handler would end the test VM on an exception of another thread
        Thread.setDefaultUncaughtExceptionHandler(null)
        // the sounds: Robolectric's player plays any source for a second
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server = ShopSession.start(app)
        // Waits until app.name_list holds as many entries as the raw name dictionary has lines.
        // The gendered welcome is picked from that list, so asserting before it fills would race.
        ShopSession.awaitMain { app.name_list.size == app.resources.openRawResource(R.raw.dizionario_nomi).reader().readLines().size }
    }

    @After
    fun tearDown() {
        ShopSession.stop(server)
        // CurrentUser is app-wide state that unknownCard fills, so it is cleared before the next
        // test.
        CurrentUser.setNull()
    }

    private fun str(id: Int) = app.getString(id)

    /** The user of an unknown card (search 404), as the handler hands it on; extra JSON fields added. */
    private fun unknownCard(extra: String = "") {
        // The extra text is pasted straight into the JSON, so it must begin with a comma. The
        // tests read the user this call leaves in CurrentUser.getInstance().
        TabletDataHandler.getInstance(app).isUser(JsonParser.parseString(
            """{"id":"404","first_name":"404","pass":"04AA00BB11CC22","code":"777001","hash_type":"nfc"$extra}""").asJsonObject, null)
    }

    private fun open() {
        // setup() runs create, start and resume, and the 400 ms idle lets the first step's
        // fragment settle.
        controller = Robolectric.buildActivity(SignUpActivity::class.java).setup()
        looper.idleFor(Duration.ofMillis(400))
    }

    /**
     * Splits the address at "@": the local part is typed on the letter keyboard and the domain
     * after the "@" key.
     */
    private fun chooseEmail(email: String) {
        Screen.click(str(R.string.signup_w_email))
        Keys.frame()
        looper.idleFor(Duration.ofMillis(400))
        Keys.type(email.substringBefore("@"))
        Keys.press('@'.code, -10) // the domain keyboard, then back to the letters
        Keys.type(email.substringAfter("@"))
        Keys.press(-4)
    }

    private fun typeNames(first: String, last: String) {
        looper.idleFor(Duration.ofMillis(400))
        // The three -5 presses clear the three characters of "404" before the real first name is
        // typed.
        Keys.press(-5, -5, -5) // the "404" of the unknown card stands in the first-name field
        Keys.type(first)
        Keys.press(-4)
        Keys.type(last)
        Keys.press(-4)
        looper.idleFor(Duration.ofMillis(400))
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a true result consumes
     * it and a later call no longer sees it.
     */
    private fun startedTapp(): Boolean = shadowOf(app).nextStartedActivity?.component?.className == TappActivity::class.java.name

    @Test
    fun emailNamesBirthdayAndConsentRegisterThenTheTappScreenOpensWithAFemaleWelcome() {
        // Turning on is_birthday_onsignup adds the birthday step to the wizard, and copy keeps the
        // rest of the loaded shop.
        StatusManager.updateCurrentShop((StatusManager.currentShopData.value as CurrentShop).copy(is_birthday_onsignup = true))
        unknownCard()
        open()
        // a bad e-mail is refused before any call
        Screen.click(str(R.string.signup_w_email))
        Keys.frame()
        looper.idleFor(Duration.ofMillis(400))
        Keys.type("anna")
        // Pressing -4 on "anna" without a domain runs the e-mail check, and its error must show
        // before the domain is added.
        Keys.press(-4)
        assertTrue(Screen.shows(str(R.string.form_validator_email)))
        Keys.press('@'.code, 501) // the domain keyboard completes it: anna@gmail.com
        Keys.press(-4)
        // The name step comes only once the e-mail is accepted, and awaitMain keeps idling until
        // it does.
        ShopSession.awaitMain { activity.currentFragment is SignUpNameFragment }

        looper.idleFor(Duration.ofMillis(100))
        Keys.press(-5, -5, -5)
        Keys.type("anna")
        Keys.press(-4)
        // A second -4 with the last name still empty shows the last-name error instead of moving
        // on.
        Keys.press(-4) // no last name yet
        assertTrue(Screen.shows(str(R.string.form_validator_lastname)))
        Keys.type("rossi")
        Keys.press(-4)
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpBirthdayFragment)

        // Pressing next with no date shows the birthday error first.
        Screen.click(str(R.string.next))
        assertTrue(Screen.shows(str(R.string.form_validator_birthday)))
        Keys.press(5) // day 05, then the month keyboard
        Keys.press(3) // March, then the year keyboard
        Keys.press(1990)
        Screen.click(str(R.string.next))
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpResultFragment)

        Screen.click(str(R.string.signup_start_pass_btn)) // no consent answer yet: nothing is sent
        assertFalse(startedTapp())
        Screen.click(str(R.string.yes_thanks))
        Screen.click(str(R.string.signup_start_pass_btn))
        // The welcome uses the female string for Anna and shows her name capitalised, before the
        // screen closes.
        assertTrue(Screen.shows(String.format(str(R.string.signup_welcome_f), "Anna")))
        ShopSession.awaitMain { activity.isFinishing }
        assertTrue(startedTapp())

        // The stored user has the typed values normalised: names capitalised, the birthday as
        // dd-MM-yyyy, and the card's pass from unknownCard.
        val user = CurrentUser.getInstance()!!
        assertEquals("anna@gmail.com", user.email)
        assertEquals("Anna", user.first_name)
        assertEquals("Rossi", user.last_name)
        assertEquals("05-03-1990", user.birthday)
        assertEquals("it", user.language)
        assertEquals("04AA00BB11CC22", user.pass)
        // the server keeps it: the same e-mail is now found
        assertEquals(user.id, ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByEmail("anna@gmail.com", false, it) }.value!!.id)
    }

    @Test
    fun aDayTheMonthLacksIsRefusedAndABirthdayOpenedAgainKeepsItsMonth() {
        StatusManager.updateCurrentShop((StatusManager.currentShopData.value as CurrentShop).copy(is_birthday_onsignup = true))
        unknownCard()
        open()
        chooseEmail("lucia@gmail.com")
        ShopSession.awaitMain { activity.currentFragment is SignUpNameFragment }
        typeNames("lucia", "bianchi")
        val birthdayStep = activity.currentFragment as SignUpBirthdayFragment
        // April has 30 days, so day 31 is refused and the wizard stays on the birthday step.
        Keys.press(31, 4, 1990) // 31 April
        Screen.click(str(R.string.next))
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpBirthdayFragment)
        assertTrue(Screen.shows(str(R.string.form_validator_birthday)))
        // Focus goes back to the day field, so the next three presses refill the day, month and
        // year keyboards in turn.
        birthdayStep.dayEdit.requestFocus()
        Keys.press(5, 3, 1990)
        Screen.click(str(R.string.next))
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpResultFragment)

        // the summary's birthday opens the step again, filled in; confirmed, it stays 5 March
        Screen.click("05-03-1990")
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpBirthdayFragment)
        Screen.click(str(R.string.next))
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(activity.currentFragment is SignUpResultFragment)
        // Reopening and confirming the step does not shift the month: the stored birthday is
        // unchanged.
        assertEquals("05-03-1990", CurrentUser.getInstance()!!.birthday)
    }

    @Test
    fun aPhoneAlreadyRegisteredIsAnErrorAnswerThatClosesTheScreenWithAMaleWelcomeShownFirst() {
        unknownCard(""","phone":"+393401234567","privacy":{"phone":true}""")
        open()
        assertTrue(activity.currentFragment is SignUpNameFragment) // no choice: the phone is known
        typeNames("marco", "verdi")
        // Answers the consent question with no, which is still an answer, so the next click sends
        // the sign-up.
        Screen.click(str(R.string.not))
        Screen.click(str(R.string.signup_start_pass_btn))
        assertTrue(Screen.shows(String.format(str(R.string.signup_welcome_m), "Marco")))
        ShopSession.awaitMain { Screen.shows(str(R.string.signup_generic_error)) }
        assertFalse(activity.isFinishing)
        // The screen stays open on the error and closes within the next 9 seconds, with no Tapp
        // screen.
        looper.idleFor(Duration.ofSeconds(9))
        assertTrue(activity.isFinishing)
        assertFalse(startedTapp())
    }

    @Test
    fun untouchedTheScreenClosesAfterThirtySecondsWithoutUser() {
        unknownCard()
        open()
        // Left untouched, it is still open at 28 s and closed by 31 s, so the timeout falls
        // between the two.
        looper.idleFor(Duration.ofSeconds(28))
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
        // Closing on timeout also leaves no current user behind.
        assertNull(CurrentUser.getInstance())
    }

    @Test
    fun anExistingAccountFoundByEmailIsMergedWithTheNewCard() {
        unknownCard()
        open()
        // This e-mail belongs to an account in the seed, so a merge offer appears instead of the
        // name step.
        chooseEmail("marco@example.test")
        ShopSession.awaitMain { Screen.shows(str(R.string.signup_merge)) }
        Screen.click(str(R.string.signup_merge))
        ShopSession.awaitMain { activity.isFinishing }
        assertTrue(startedTapp())
        // The merged user keeps the account's id and takes the new card's pass.
        assertEquals("user-1", CurrentUser.getInstance()!!.id)
        assertEquals("04AA00BB11CC22", CurrentUser.getInstance()!!.pass)
    }

    @Test
    fun aGiftcardRecipientAlreadyRegisteredGetsTheGiftcardOnTheAccountAnUnknownEmailIsRefused() {
        val giftcard = ""","wallet":{"current_balance":25.0,"expire_at":null,"gitcard_created_by":{"first_name":"Marco"}}"""
        unknownCard(giftcard)
        // Replaces the user's not-found pass, so the giftcard ends up tied to this card rather
        // than the one from unknownCard.
        CurrentUser.getInstance()!!.setNotFoundPass(Pass("04C1F7CA4D0001", "654321", "nfc"))
        open()
        assertTrue(Screen.shows("Marco ti ha regalato una Gift Card da 25€!"))
        Screen.click(str(R.string.giftcard_already))
        assertTrue(Screen.shows(str(R.string.giftcard_autoconv_email_title)))
        chooseEmail("marco@example.test")
        ShopSession.awaitMain { activity.isFinishing }
        assertTrue(startedTapp())
        val marco = ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByEmail("marco@example.test", false, it) }.value!!
        // 40 = 25 from the giftcard + 15 the account already held, so the gift is added onto the
        // existing balance.
        assertEquals(40.0, marco.wallet.current_balance, 0.001)
        assertEquals("04C1F7CA4D0001", marco.pass)

        // a second recipient who says so but types an unknown e-mail
        CurrentUser.setNull()
        unknownCard(giftcard)
        open()
        Screen.click(str(R.string.giftcard_already))
        chooseEmail("nobody@example.test")
        // An e-mail with no account gets the giftcard error, and nothing is merged.
        ShopSession.awaitMain { Screen.shows(str(R.string.signup_giftcard_error)) }
    }
}
