/*
 * The settings dialog's update check against the REST stand-in, in an app process of its own: the address it
 * asks (AttivitAppParams.INTERNAL_UPDATES) keeps the base URL of its first reading, so the
 * stand-in that answers must be the first of the process.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.MainActivity
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Screen
import com.lorrerio.testutil.ShopSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(AppRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class SettingsUpdateTest {
    @Test
    fun theSettingsDialogOffersTheStandInsReleaseToAnOlderApp() {
        val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        val app = RuntimeEnvironment.getApplication()
        val server = ShopSession.start(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
            SettingsDialog().show(controller.get().supportFragmentManager, "setting_dialog_fragment")
            ShopSession.awaitMain { Screen.shows(app.getString(R.string.update_app_project0)) }
            assertEquals(true, Screen.shows("version 0.9"))
            Screen.click(app.getString(R.string.update_ok_project0))
            val update = generateSequence { shadowOf(controller.get()).nextStartedActivity }.last()
            assertEquals(MessageDialogActivity::class.java.name to true, update.component!!.className to update.getBooleanExtra("internal_update", false))
        } finally {
            controller.pause().stop().destroy()
            Screen.settle()
            ShopSession.stop(server)
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
        }
    }
}
