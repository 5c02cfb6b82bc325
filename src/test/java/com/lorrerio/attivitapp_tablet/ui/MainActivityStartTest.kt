/*
 * Job 2: with no token stored, the launcher opens the onboarding and finishes.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Application
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun withoutTokenTheOnboardingOpens() {
        val app: Application = RuntimeEnvironment.getApplication()
        CurrentDevice.init(app)
        RestClient.init(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
