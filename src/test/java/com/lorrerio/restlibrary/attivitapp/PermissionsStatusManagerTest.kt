/*
 * The permissions step advances only when every check the tablet needs is granted; a
 * refused one holds it back.
 */
package com.lorrerio.restlibrary.attivitapp

import android.Manifest
import android.app.Application
import com.lorrerio.restlibrary.model.CurrentDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsStatusManagerTest {

    @Test
    fun okOnlyWhenCameraNotificationsAndLocationAreGranted() {
        val app: Application = RuntimeEnvironment.getApplication()
        CurrentDevice.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Reads the granted permissions again and publishes them in allPermissionsState. The state
        // is a snapshot, so it is read again after each grant.
        PermissionsStatusManager.updateAllStatuses(app)
        val partial = PermissionsStatusManager.allPermissionsState.value
        // With camera and notifications granted but not location, fineLocation reads DENIED and
        // isOk stays false.
        assertEquals(PermissionStatus.DENIED, partial.fineLocation)
        assertFalse(partial.isOk)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PermissionsStatusManager.updateAllStatuses(app)
        // Once location is granted as well, a fresh update reports isOk.
        assertTrue(PermissionsStatusManager.allPermissionsState.value.isOk)
    }
}
