/*
 * The keyboard layouts in res/xml against the key handlers that read them: every key of the
 * profile's e-mail and domain keys does something in onProfileKey, and every key of the birthday
 * pages writes a valid day, month or year into BirthdayForm, or turns the year page, and a date
 * that doesn't exist is completed by none.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import com.lorrerio.attivitapp_tablet.R
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeyboardLayoutsTest {

    private val months = listOf("Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio",
        "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre")

    private fun codes(xml: Int): List<Int> {
        val parser = RuntimeEnvironment.getApplication().resources.getXml(xml)
        val codes = mutableListOf<Int>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Key") {
                codes += parser.getAttributeIntValue("http://schemas.android.com/apk/res/android", "codes", 0)
            }
        }
        assertTrue(codes.isNotEmpty())
        return codes
    }

    @Test
    fun everyProfileEmailAndDomainKeyActs() {
        for ((xml, keys) in listOf(R.xml.qwertyemail_profile to ProfileKeys.EMAIL, R.xml.qwerty_emaildomain to ProfileKeys.DOMAINS)) {
            for (code in codes(xml)) {
                val result = onProfileKey(code, ProfileField.EMAIL, "mario", 5, keys)
                assertNotEquals("key $code does nothing", ProfileKeyResult("mario", 5, keys), result)
            }
        }
        // The domain keys complete the address and go back to the e-mail keys.
        val gmail = onProfileKey(501, ProfileField.EMAIL, "mario", 5, ProfileKeys.DOMAINS)
        assertEquals(ProfileKeyResult("mario@gmail.com", 15, ProfileKeys.EMAIL), gmail)
    }

    @Test
    fun everyBirthdayKeyWritesAValidValueOrTurnsThePage() {
        for (pages in listOf(
            listOf(R.xml.birthday_day, R.xml.birthday_month, R.xml.birthday_year, R.xml.birthday_year2),
            listOf(R.xml.birthday_day_hipo, R.xml.birthday_month_hipo, R.xml.birthday_year_hipo, R.xml.birthday_year2_hipo),
        )) {
            for (code in codes(pages[0])) {
                val form = BirthdayForm(months, fromProfile = true)
                form.onKey(code)
                assertTrue("day key $code", form.day.toInt() in 1..31 && form.day.length == 2)
            }
            assertEquals((1..12).toList(), codes(pages[1]))
            for (page in listOf(pages[2], pages[3])) {
                for (code in codes(page)) {
                    val form = BirthdayForm(months, fromProfile = true, day = "07", month = "Marzo")
                    form.onFieldTouched(BirthdayField.YEAR)
                    val date = form.onKey(code)
                    if (code < 0) {
                        assertEquals(if (code == -1) BirthdayKeyboard.YEAR2 else BirthdayKeyboard.YEAR, form.keyboard)
                    } else {
                        assertEquals("07-03-$code", date)
                    }
                }
            }
        }
        // a day that the month lacks completes no date
        val february = BirthdayForm(months, fromProfile = true, day = "31", month = "Febbraio")
        february.onFieldTouched(BirthdayField.YEAR)
        assertNull(february.onKey(1990))
    }
}
