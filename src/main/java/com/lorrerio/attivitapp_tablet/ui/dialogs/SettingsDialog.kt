/*
 * Shows a near full-screen settings dialog whose Compose page renders one SettingsDialogState, so
 * every update is a state.copy that triggers recomposition. onStart fills version, device,
 * battery, wifi, permission and update fields and subscribes to their sources; onStop, onPause and
 * onDismiss release those subscriptions. Observers set up in onViewCreated, and the permission
 * collector, recompute the status headline through updateGlobalInfo. Blocking work runs on the
 * shared single-thread executor or a dedicated thread and posts its result to the UI thread before
 * touching state. Buttons on the page reach this class's methods through SettingsDialogActions.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.communications.StatusDialogViewModel
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.Version
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.RootShell
import com.lorrerio.restlibrary.utils.observe
import com.lorrerio.restlibrary.utils.updater.UpdateManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsDialog : BaseDialogFragment() {

    /**
     * The battery source and callback are kept so the same callback instance can be removed in
     * both onStop and onDismiss.
     */
    private var bi: BatteryInfos? = null
    private var pCallback: BatteryInfos.PowerCallback? = null
    private var ni: NetworkInfos? = null
    /**
     * Last non-null kind resolved by updateGlobalInfo, read by onStatusCta; a null resolution does
     * not clear it, so it keeps the previous kind.
     */
    private var statusKind: SettingsStatusKind? = null

    /**
     * Both jobs are cancelled before relaunch and in onStop, so at most one permission collector
     * and one polling loop run at a time.
     */
    private var permissionsJob: Job? = null
    private var currentDrawJob: Job? = null
    /**
     * Runs the delayed wifi retry; onStop drops every pending callback on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var requestCamera: ActivityResultLauncher<String>
    private lateinit var requestNotifications: ActivityResultLauncher<String>
    private lateinit var requestLocation: ActivityResultLauncher<String>

    /**
     * Backed by mutableStateOf, so each reassignment recomposes the page; all writers run on the
     * main thread (receivers, lifecycleScope coroutines, runOnUiThread, the main handler).
     */
    internal var state: SettingsDialogState by mutableStateOf(SettingsDialogState())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AnimatedDialog)
        // Launchers are registered in onCreate because the Activity Result API requires
        // registration before the fragment reaches STARTED.
        requestCamera = registerPermissionRequest(Manifest.permission.CAMERA)
        requestNotifications = registerPermissionRequest(Manifest.permission.POST_NOTIFICATIONS)
        requestLocation = registerPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Suppress("DEPRECATION")
    private fun registerPermissionRequest(permission: String): ActivityResultLauncher<String> {
        // Only a grant is reported to PermissionsStatusManager; a denial leaves everything
        // unchanged.
        return registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                PermissionsStatusManager.updatePermissionStatus(requireContext(), permission)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DialogFragment builds its dialog before onCreateView, so both non-null assertions hold
        // here.
        val window = dialog!!.window!!
        // A transparent window background lets only the composed page draw, and the system bars
        // are hidden for an immersive look.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())

        // The root check may block, so it runs off the main thread; it can only turn boot start
        // off, never on, and activity?. skips the update if the fragment is detached.
        AppExecutors.singleThreadExecutor.execute {
            if (!RootShell.isAvailable()) {
                activity?.runOnUiThread { state = state.copy(rebootAvailable = false) }
            }
        }

        val composeView = ComposeView(requireContext())
        // Ties disposal of the composition to the view tree lifecycle, so it is released together
        // with the fragment's view.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            LorrerioTheme {
                // Reading state inside setContent is what subscribes the composition to later
                // copies.
                SettingsDialogPage(
                    state = state,
                    actions = SettingsDialogActions(
                        onWifiSettings = { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                        onReboot = ::confirmReboot,
                        onSettings = { startActivity(Intent(Settings.ACTION_SETTINGS)) },
                        onExit = { dismiss() },
                        onCta = ::onStatusCta,
                        onCamera = { requestCamera.launch(Manifest.permission.CAMERA) },
                        onNotifications = { requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        onLocation = { requestLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                        onUpdate = ::openInternalUpdate,
                        onDeviceIdClick = ::startCurrentDrawPolling,
                        onDeviceIdLongClick = ::resetFirstTimeApp,
                    ),
                )
            }
        }

        val container = FrameLayout(requireContext())
        container.addView(composeView)
        return super.onCreateView(container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ni = NetworkInfos.getInstance()
        // Observers bound to viewLifecycleOwner stop with the view; an internet change refreshes
        // only the wifi row, while the headline is refreshed by the view model trigger.
        StatusManager.isInternetAvailable.observe(viewLifecycleOwner) {
            updateWifiStatus()
        }
        // ViewModelProvider(this) scopes the view model to this fragment.
        ViewModelProvider(this)[StatusDialogViewModel::class.java].triggerGlobalInfoUpdate.observe(viewLifecycleOwner) {
            updateGlobalInfo()
        }
    }

    override fun onStart() {
        super.onStart()
        val ctx = requireContext()
        // The shop name argument is null when no shop data has been loaded yet, and getString
        // formats it as-is.
        state = state.copy(
            version = "version ${Version.getName(ctx)}",
            deviceId = getString(
                R.string.settings_id_device,
                CurrentDevice.getInstance().device_id,
                StatusManager.currentShopData.value?.name,
            ),
        )

        val batteryInfos = BatteryInfos.getInstance(ctx)
        bi = batteryInfos
        // The callback captures the local batteryInfos; onBatteryChanged ignores its parameters
        // and re-reads level and charging state through updateBatteryInfos.
        pCallback = object : BatteryInfos.PowerCallback {
            override fun onConnected() { updateBatteryInfos(true) }
            override fun onDisconnected() { updateBatteryInfos(false) }
            override fun onBatteryChanged(batteryLevel: Float, temperature: Float) {
                updateBatteryInfos(batteryInfos.isCharging)
            }
        }
        batteryInfos.addListener(pCallback)
        // Pushes current values immediately so the battery row does not wait for the first event.
        updateBatteryInfos(batteryInfos.isCharging)

        updateWifiStatus()
        // Senza permesso posizione il nome della wifi non è leggibile: forza la lettura e riprova dopo 5s
        if (ni!!.wifiName == "Permesso Posizione Mancante") {
            ni!!.forceFetchWifiDetails()
            // The isAdded guard skips the retry if the fragment was removed in the 5 seconds;
            // onStop also clears the pending retry.
            mainHandler.postDelayed({ if (isAdded) updateWifiStatus() }, 5000L)
        }

        // onStart can run many times per dialog, so the old collector is cancelled first.
        permissionsJob?.cancel()
        permissionsJob = lifecycleScope.launch {
            // Every emission rebuilds both the permission rows and the status headline.
            PermissionsStatusManager.allPermissionsState.collect { permissionsState ->
                state = state.copy(permissions = SettingsPermissionsState.from(permissionsState))
                updateGlobalInfo()
            }
        }

        AppExecutors.singleThreadExecutor.execute {
            // The update check runs off the main thread; it can only set hasUpdate to true, never
            // back to false.
            val info = UpdateManager().checkUpdatesFromJava(ctx, false)
            if (info != null && info.new_version_available) {
                activity?.runOnUiThread { state = state.copy(updateAvailable = true) }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        bi?.removeListener(pCallback)
        permissionsJob?.cancel()
        currentDrawJob?.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        val displayMetrics = resources.displayMetrics
        val dialogWindow = dialog!!.window!!
        // Example: a 1280x800 screen gives 1216x760, because 1280*0.95 and 800*0.95 are truncated
        // by toInt.
        val width = (displayMetrics.widthPixels * 0.95).toInt()
        val height = (displayMetrics.heightPixels * 0.95).toInt()
        dialogWindow.setLayout(width, height)
        // Registration here must stay paired with unregistration in onPause; unregistering a
        // receiver that is not registered throws IllegalArgumentException. RECEIVER_NOT_EXPORTED
        // admits only broadcasts from this app.
        ContextCompat.registerReceiver(
            requireContext(), appReceiver,
            IntentFilter("INTENT_APP_UPDATE_PROGRESS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            requireContext(), updaterReceiver,
            IntentFilter("INTENT_UPDATER_UPDATE_PROGRESS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(appReceiver)
        requireContext().unregisterReceiver(updaterReceiver)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Also removes the listener here, covering dismissal paths alongside onStop.
        bi?.removeListener(pCallback)
    }

    private fun updateBatteryInfos(charging: Boolean) {
        // Returns early before onStart has set bi; if level is fractional, toInt truncates it, so
        // 87.9 shows as 87.
        val currentInfo = bi ?: return
        val level = currentInfo.level.toInt()
        state = state.copy(batteryPercent = level, batteryCharging = charging)
    }

    private val updaterReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing extra yields -1, which becomes null and hides the bar; any other value,
            // such as 42, is shown as progress.
            val progress = intent.getIntExtra("progress_updater", -1)
            state = state.copy(updaterProgress = if (progress == -1) null else progress)
        }
    }

    private val appReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val progress = intent.getIntExtra("progress_app", -1)
            state = state.copy(appProgress = if (progress == -1) null else progress)
        }
    }

    private fun updateWifiStatus() {
        // Does nothing until onViewCreated has set ni.
        val currentNi = ni ?: return
        val wifiName = currentNi.wifiName
        state = state.copy(
            wifiName = wifiName ?: "",
            wifiStrength = currentNi.wifiStrength,
            networkAvailable = currentNi.networkAvailable,
        )
    }

    /**
     * Derives the headline from seven flags; null LiveData values count as false.
     */
    internal fun updateGlobalInfo() {
        val currentNi = ni ?: return
        val permissionsOk = PermissionsStatusManager.allPermissionsState.value.isOk
        val internetProbeAvailable = StatusManager.isInternetAvailable.value == true
        val isPaired = StatusManager.isPaired.value == true

        // The flags map across names: wifiConnected comes from networkAvailable and
        // restApiAvailable from internetAvailable.
        val kind = resolveSettingsStatus(
            internetAvailable = internetProbeAvailable,
            networkAvailable = currentNi.networkAvailable,
            internetReachable = currentNi.internetAvailable,
            shopReady = StatusManager.isShopReady.value == true,
            paired = isPaired,
            ablyConnected = StatusManager.isAblyConnected.value == true,
            permissionsOk = permissionsOk,
        )

        // A null kind clears only the call-to-action; the previous status text and description
        // stay on screen.
        if (kind == null) {
            state = state.copy(statusCta = null)
            return
        }

        statusKind = kind
        // The first element is a resource id resolved later; the second is an already formatted
        // description, where OK inserts the paired device name, which may be null.
        val (statusRes, descrRes) = when (kind) {
            SettingsStatusKind.NO_WIFI -> R.string.no_wifi_status to getString(R.string.no_wifi_description)
            SettingsStatusKind.NO_INTERNET -> R.string.no_internet_status to getString(R.string.no_internet_description)
            SettingsStatusKind.NO_LOGIN -> R.string.no_login_status to getString(R.string.no_login_description)
            SettingsStatusKind.OK -> {
                val pairedDevice = StatusManager.currentShopData.value?.pairedDevice
                R.string.ok_status to getString(R.string.ok_status_description, pairedDevice)
            }
            SettingsStatusKind.OK_NO_PERMISSIONS -> R.string.ok_status_nopermissions to getString(R.string.ok_status_nopermissions_description)
            SettingsStatusKind.NO_SMARTPHONE -> R.string.settings_no_smartphone_status to getString(R.string.settings_no_smartphone_description)
            SettingsStatusKind.NO_ABLY -> R.string.no_ably_status to getString(R.string.no_ably_description)
        }

        // Only the wifi and internet kinds get a button text, matching the kinds that onStatusCta
        // acts on.
        val ctaText = when (kind) {
            SettingsStatusKind.NO_WIFI -> getString(R.string.no_wifi_cta)
            SettingsStatusKind.NO_INTERNET -> getString(R.string.no_internet_cta)
            else -> null
        }

        // Each refresh resets currentDraw to null, so a polled reading disappears until the
        // next poll tick writes it again.
        state = state.copy(
            statusTitle = getString(statusRes),
            statusDescription = descrRes,
            statusBad = kind.isBad,
            statusCta = ctaText,
            currentDraw = null,
            showPermissions = kind.showsPermissions,
        )
    }

    internal fun onStatusCta() {
        when (statusKind) {
            SettingsStatusKind.NO_WIFI -> startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            // Starts a manual internet check; the headline changes only when the observed sources
            // later report a new value.
            SettingsStatusKind.NO_INTERNET -> ni?.performManualInternetCheckWithOkHttp()
            else -> {}
        }
    }

    /**
     * Legge la corrente istantanea della batteria ogni 2s finché il dialog è visibile.
     */
    internal fun startCurrentDrawPolling() {
        val batteryManager = requireContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A second call restarts polling instead of adding a second loop.
        currentDrawJob?.cancel()
        currentDrawJob = lifecycleScope.launch {
            // Visibility is checked once per 2-second tick; the loop also ends when onStop cancels
            // the job or lifecycleScope is destroyed.
            while (isVisible) {
                // The property is in microamperes and is shown in milliamperes. Devices that do
                // not support it return Long.MIN_VALUE (or 0 on older releases), which is divided
                // the same way.
                val microAmps = batteryManager.getLongProperty(
                    BatteryManager.BATTERY_PROPERTY_CURRENT_NOW
                )
                state = state.copy(currentDraw = CurrentDraw(microAmps / 1000))
                kotlinx.coroutines.delay(2000L)
            }
        }
    }

    internal fun resetFirstTimeApp() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Setting first_time_app back to true makes the flag read as unset on the next start;
        // apply writes asynchronously.
        val editor = prefs.edit()
        editor.putBoolean("first_time_app", true)
        editor.apply()
        Toast.makeText(
            requireContext(),
            "Al prossimo avvio del Tablet, se la wifi sarà assente, verrà visualizzato un bottone \"Scegli rete wifi\"",
            Toast.LENGTH_SHORT,
        ).show()
    }

    internal fun confirmReboot() {
        // Reboots only after an explicit confirmation; the positive button starts a named thread
        // because the shutdown hook and the root command block.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_warning)
            .setMessage(R.string.settings_reboot)
            .setPositiveButton("OK") { _, _ ->
                Thread({
                    try {
                        // Riavvia solo se la preparazione allo spegnimento (ripresa ricarica) è riuscita
                        val resumed = ChargeControlReporter.prepareForShutdownHook
                            ?.invoke(5000L) ?: true
                        // Both conditions must hold; a false result from either is logged and the
                        // tablet keeps running.
                        if (resumed && RootShell.isAvailable()) {
                            RootShell.run("reboot")
                        } else {
                            Logger.error("SettingsDialog: charging resume failed, skipping reboot")
                        }
                    } catch (ex: RootShell.UnavailableException) {
                        Logger.error("SettingsDialog: reboot shell failed", ex)
                    } catch (ex: InterruptedException) {
                        // Restores the interrupt flag that catching InterruptedException clears,
                        // so the thread's interrupted status is kept.
                        Thread.currentThread().interrupt()
                        Logger.error("SettingsDialog: reboot interrupted", ex)
                    }
                }, "TabletReboot").start()
            }
            .setNegativeButton("ANNULLA") { dialogInterface, _ -> dialogInterface.dismiss() }
            .show()
    }

    internal fun openInternalUpdate() {
        // The extras tell MessageDialogActivity which message to show, to block the user and to
        // run the internal update.
        val intent = Intent(requireContext(), MessageDialogActivity::class.java)
        intent.putExtra("message", getString(R.string.update_app))
        intent.putExtra("hard_block", true)
        intent.putExtra("internal_update", true)
        // NEW_TASK together with CLEAR_TASK finishes the activities already in the target task
        // before starting the update screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
