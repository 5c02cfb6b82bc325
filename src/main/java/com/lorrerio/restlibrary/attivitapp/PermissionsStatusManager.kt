/*
 * Tracks the app's runtime permissions and special-access settings as Kotlin StateFlows that other
 * code can collect. updateAllStatuses queries every check at once and publishes one
 * AllPermissionsState snapshot with a combined isOk verdict. updatePermissionStatus refreshes a
 * single permission, typically after a request result, and writes both that permission's own flow
 * and the matching field of the snapshot. Every check goes through a private helper that turns the
 * platform's answer into a PermissionStatus, and a check that does not fit the device type, API
 * level or floating-window mode becomes NOT_APPLICABLE. The flows live in a process-wide object,
 * so every caller shares them.
 */
package com.lorrerio.restlibrary.attivitapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.utils.Logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PermissionsStatusManager {
    /**
     * Each per-permission flow starts as NOT_REQUESTED and is exposed read-only through
     * asStateFlow, so only this object can write it.
     */
    private val _cameraPermissionStatus = MutableStateFlow(PermissionStatus.NOT_REQUESTED)
    val cameraPermissionStatus: StateFlow<PermissionStatus> = _cameraPermissionStatus.asStateFlow()

    private val _notificationsPermissionStatus = MutableStateFlow(PermissionStatus.NOT_REQUESTED)
    val notificationsPermissionStatus: StateFlow<PermissionStatus> = _notificationsPermissionStatus.asStateFlow()

    private val _fineLocationPermissionStatus = MutableStateFlow(PermissionStatus.NOT_REQUESTED)
    val fineLocationPermissionStatus: StateFlow<PermissionStatus> = _fineLocationPermissionStatus.asStateFlow()

    private val _ignoringBatteryOptimizationsPermissionStatus =
        MutableStateFlow(PermissionStatus.NOT_REQUESTED)
    val ignoringBatteryOptimizationsPermissionStatus: StateFlow<PermissionStatus> =
        _ignoringBatteryOptimizationsPermissionStatus.asStateFlow()

    private val _canDrawOverlaysPermissionStatus =
        MutableStateFlow(PermissionStatus.NOT_REQUESTED)
    val canDrawOverlaysPermissionStatus: StateFlow<PermissionStatus> = _canDrawOverlaysPermissionStatus.asStateFlow()

    /**
     * Snapshot for observers that need every status together; isOk stays false until
     * updateAllStatuses has run at least once.
     */
    private val _allPermissionsState = MutableStateFlow(AllPermissionsState())
    val allPermissionsState: StateFlow<AllPermissionsState> = _allPermissionsState.asStateFlow()

    /**
     * isOk is stored, not derived from the other fields, so it holds the verdict from the last
     * updateAllStatuses call.
     */
    data class AllPermissionsState(
        val camera: PermissionStatus = PermissionStatus.NOT_REQUESTED,
        val notifications: PermissionStatus = PermissionStatus.NOT_REQUESTED,
        val fineLocation: PermissionStatus = PermissionStatus.NOT_REQUESTED,
        val ignoringBatteryOptimizations: PermissionStatus = PermissionStatus.NOT_REQUESTED,
        val canDrawOverlays: PermissionStatus = PermissionStatus.NOT_REQUESTED,
        val isOk: Boolean = false
    )

    /**
     * Everything is computed inside update, so the snapshot is swapped atomically even under
     * concurrent writes, but the lambda may rerun on contention and repeat the system queries and
     * log lines. The aggregate flow and the battery-optimisation and overlay flows are written
     * here; the other per-permission flows change only through updatePermissionStatus.
     */
    fun updateAllStatuses(context: Context) {
        _allPermissionsState.update { currentState ->
            val camera = if (CurrentDevice.instance.device_type=="tablet") checkPermissionStatusInternal(context, Manifest.permission.CAMERA) else PermissionStatus.NOT_APPLICABLE
            val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) checkPermissionStatusInternal(context, Manifest.permission.POST_NOTIFICATIONS) else PermissionStatus.NOT_APPLICABLE
            // Fine location is checked on every device type and API level.
            val fineLocation = checkPermissionStatusInternal(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // The battery-optimisation exemption is checked only on smartphones running API 23 or
            // later.
            val ignoringBatteryOptimizations = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CurrentDevice.instance.device_type=="smartphone") checkBatteryOptimizationStatus(context) else PermissionStatus.NOT_APPLICABLE
            Logger.info("StatusManager.isFloatingWindows.value=${StatusManager.isFloatingWindows.value}")
            // A null or false isFloatingWindows value makes the overlay check not applicable.
            val canDrawOverlays = if (StatusManager.isFloatingWindows.value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkCanOverlays(context) else PermissionStatus.NOT_APPLICABLE
            Logger.info("StatusManager canDrawOverlays=$canDrawOverlays")

            // A check passes when it is granted or not applicable. For example, a tablet on API 33
            // with camera GRANTED but notifications DENIED gives isOk false.
            val isCameraOk =
                (camera == PermissionStatus.GRANTED || camera == PermissionStatus.NOT_APPLICABLE)
            val isNotificationsOk =
                (notifications == PermissionStatus.GRANTED || notifications == PermissionStatus.NOT_APPLICABLE)
            val isFineLocationOk =
                (fineLocation == PermissionStatus.GRANTED || fineLocation == PermissionStatus.NOT_APPLICABLE)
            val isBatteryOptimizationsOk =
                (ignoringBatteryOptimizations == PermissionStatus.GRANTED || ignoringBatteryOptimizations == PermissionStatus.NOT_APPLICABLE)
            val isDrawOverlaysOk =
                (canDrawOverlays == PermissionStatus.GRANTED || canDrawOverlays == PermissionStatus.NOT_APPLICABLE)

            currentState.copy(
                camera = camera,
                notifications = notifications,
                fineLocation = fineLocation,
                ignoringBatteryOptimizations = ignoringBatteryOptimizations,
                canDrawOverlays = canDrawOverlays,
                isOk = isCameraOk && isNotificationsOk && isFineLocationOk && isBatteryOptimizationsOk && isDrawOverlaysOk
            )
        }
        val state = _allPermissionsState.value
        _ignoringBatteryOptimizationsPermissionStatus.value = state.ignoringBatteryOptimizations
        _canDrawOverlaysPermissionStatus.value = state.canDrawOverlays
    }

    /**
     * Without an Activity the rationale branch is skipped, so any denial is reported as DENIED.
     * With an Activity, a denial for which the rationale should be shown is DENIED, and a denial
     * without a rationale is PERMANENTLY_DENIED. That second case also covers a permission that
     * was never requested, because the platform reports no rationale for it either.
     */
    private fun checkPermissionStatusInternal(
        context: Context,
        permission: String,
        activityForRationale: Activity? = null
    ): PermissionStatus {
        return when {
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED -> {
                PermissionStatus.GRANTED
            }

            activityForRationale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activityForRationale.shouldShowRequestPermissionRationale(
                permission
            ) -> {
                PermissionStatus.DENIED
            }

            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_DENIED -> {
                if (activityForRationale == null) {
                    // Non possiamo sapere se è permanentemente negato senza un'Activity:
                    // lo registriamo come DENIED.
                    PermissionStatus.DENIED
                } else {
                    PermissionStatus.PERMANENTLY_DENIED
                }
            }

            else -> {
                PermissionStatus.NOT_REQUESTED
            }
        }
    }

    /**
     * Only CAMERA, ACCESS_FINE_LOCATION and POST_NOTIFICATIONS are handled; any other permission
     * string is checked and logged but changes no flow. The snapshot copy keeps its previous isOk,
     * which only updateAllStatuses recomputes.
     */
    fun updatePermissionStatus(
        context: Context,
        permission: String,
        activityForRationale: Activity? = null
    ) {
        val status = checkPermissionStatusInternal(context, permission, activityForRationale)
        Logger.info("updatePermissionStatus permission=$permission status=$status")

        when (permission) {
            Manifest.permission.CAMERA -> {
                _cameraPermissionStatus.value = status
                _allPermissionsState.update {
                    it.copy(camera = status)
                }
            }

            Manifest.permission.ACCESS_FINE_LOCATION -> {
                _fineLocationPermissionStatus.value = status
                _allPermissionsState.update {
                    it.copy(fineLocation = status)
                }
            }

            Manifest.permission.POST_NOTIFICATIONS -> {
                _notificationsPermissionStatus.value = status
                _allPermissionsState.update {
                    it.copy(notifications = status)
                }
            }
        }
    }

    /**
     * This repeats the caller's API guard because isIgnoringBatteryOptimizations exists only from
     * API 23. Being on the exemption list maps to GRANTED, and anything else maps to DENIED.
     */
    private fun checkBatteryOptimizationStatus(context: Context): PermissionStatus {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PermissionStatus.NOT_APPLICABLE
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        return if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }
    }

    /**
     * Settings.canDrawOverlays also exists only from API 23, hence the same guard; the answer maps
     * straight to GRANTED or DENIED, with no not-requested state.
     */
    private fun checkCanOverlays(context: Context): PermissionStatus {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PermissionStatus.NOT_APPLICABLE
        }

        return if (Settings.canDrawOverlays(context)) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }
    }
}
