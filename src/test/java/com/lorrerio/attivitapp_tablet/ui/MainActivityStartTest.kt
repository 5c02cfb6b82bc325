/*
 * Job 2: with no token stored, the launcher opens the onboarding and finishes.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Application
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppStart

// MainActivity runs in the manifest's AttivitApplication, whose onCreate needs the default
// FirebaseApp: AppStart's runner creates the manifest's content providers first, as Android does.
@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class)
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
