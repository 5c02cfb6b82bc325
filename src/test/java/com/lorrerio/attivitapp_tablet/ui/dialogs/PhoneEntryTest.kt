/*
 * The phone field's rule: a number written with its country prefix, such as the stored number
 * that the sign-up replays, keeps every digit however the formatter spaces it.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.app.Application
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneEntryTest {

    @Test
    fun aNumberWithItsCountryPrefixKeepsAllItsDigits() {
        val phone = PhoneEntry(PhoneNumberUtil.createInstance(RuntimeEnvironment.getApplication()), "IT")
        phone.enter("+393401234567")
        assertEquals("+393401234567", phone.phoneNumber)
        assertEquals(NumberSaveResult.Saved("+393401234567"), phone.save())
    }
}
