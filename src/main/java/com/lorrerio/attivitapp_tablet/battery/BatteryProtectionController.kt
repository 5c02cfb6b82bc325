/*
 * Keeps the battery under a hold_80 limit on allowlisted tablets by writing stop and resume
 * commands through a root shell, either to a fan5405 charger register or to a current command
 * node, and tracks its own state of charge from fuel gauge counters. All decisions run on one
 * worker HandlerThread. init() restores persisted state, queues boot cleanup, and hooks
 * shop-document mode changes, battery callbacks and a 30 s poll, each of which posts onto the
 * worker. evaluate() picks an action, applyCommand() writes it, and verify() checks the counter
 * trend five minutes later. Failures and low battery go through giveUpOnSession(), which disables
 * the session, resumes charging and reports to ChargeControlReporter; some latches survive
 * restarts in SharedPreferences, keyed by the kernel boot id.
 */
package com.lorrerio.attivitapp_tablet.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.receiver.ShutdownReceiver
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.RootShell
import com.lorrerio.restlibrary.utils.observeForever
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Holds the battery below full on allowlisted tablets by toggling charging
// through root shell writes to the charger nodes.
object BatteryProtectionController {
    /**
     * Used only to post RestClient pings, so network calls start on the main looper rather than on
     * the worker doing root shell IO.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every worker task goes through this handler. It stays null until init(), so the ?. posts
     * made earlier do nothing.
     */
    internal var handler: Handler? = null
    private var thread: HandlerThread? = null
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    /**
     * detectMechanism() probes these two nodes and prefers the fan5405 node when both exist. The
     * fuel gauge directory supplies the counters behind the app-measured SOC.
     */
    private const val NODE_CURRENT_CMD = "/proc/mtk_battery_cmd/current_cmd"
    private const val NODE_FAN5405 = "/sys/devices/platform/fan5405-user/fan5405_access"
    private const val FUEL_GAUGE_DIR = "/sys/devices/platform/battery_meter"
    private const val NODE_FUEL_GAUGE_SOC = "$FUEL_GAUGE_DIR/FG_g_fg_dbg_percentage_fg"

    /**
     * The latch keys store the boot id current when the latch was taken, so restore can tell
     * whether the device has rebooted since.
     */
    private const val PREF_STOPPED_BY_APP = "battery_protection_stopped_by_app"
    private const val PREF_STOP_BOOT_ID = "battery_protection_stop_boot_id"
    private const val PREF_APP_SOC_STATE = "battery_protection_app_soc_state"
    private const val PREF_LOW_BATTERY_BOOT_ID = "battery_protection_low_battery_boot_id"
    private const val PREF_LOW_BATTERY_LATCH_TIMES = "battery_protection_low_battery_latch_times"
    private const val PREF_LOW_BATTERY_PERMANENT = "battery_protection_low_battery_permanent"
    private const val PREF_RESUME_NOT_EFFECTIVE_BOOT_ID = "battery_protection_resume_not_effective_boot_id"
    /**
     * Only ever removed, once, in init().
     */
    private const val PREF_LOW_BATTERY_RECOVERY_LEGACY = "battery_protection_low_battery_recovery"
    /**
     * Read through the root shell on every use; it tags stops, latches and the SOC state to a
     * single boot.
     */
    private const val NODE_BOOT_ID = "/proc/sys/kernel/random/boot_id"

    // Models the controller may act on, matched as substrings of the
    // lowercased model name without spaces.
    private val ALLOWLIST_MODEL_SUBSTRINGS = listOf("it801", "m8pro", "zl809")

    /**
     * Written to the fan5405 node before each read or write to select the register.
     */
    private const val FAN5405_REGISTER = "1"
    // Set to stop charging, cleared to allow it.
    private const val FAN5405_CE_BIT = 0x00000100 shr 6 // 0x04

    /**
     * Period of the self-rescheduling poll posted in init().
     */
    private const val FUEL_GAUGE_POLL_MS = 30_000L
    // Minimum gap between fuel gauge reads unless a read is forced.
    private const val FUEL_GAUGE_MIN_READ_INTERVAL_MS = 20_000L
    /**
     * Delay between a command and its verify(), and between repeated inconclusive checks.
     */
    private const val VERIFY_DELAY_MS = 5 * 60_000L
    /**
     * superviseStop() rewrites a lost stop this many times before it gives up with stop_lost.
     */
    private const val MAX_STOP_REWRITES = 1
    /**
     * An inconclusive result is re-checked up to three more times. On the fourth inconclusive
     * result the inconclusiveCount is 3, the retry branch is skipped, and the result counts as
     * effective.
     */
    private const val MAX_INCONCLUSIVE_VERIFICATIONS = 3
    /**
     * Once no charging has been detected for this long after a rewrite, sampleFuelGauge() zeroes
     * stopRewrites so another rewrite becomes possible.
     */
    private const val STOP_REWRITE_FORGET_MS = 10 * 60_000L
    // Fuel gauge current below this while plugged counts as discharging.
    private const val PLUGGED_DISCHARGING_MA = -50

    /**
     * After a stop, the CE bit is checked again after this delay, with the throttle reset so that
     * check always reads the register.
     */
    private const val CE_RECHECK_DELAY_MS = 10_000L
    /**
     * Throttles register reads in reassertStopIfNeeded(), which runs on every evaluate() that
     * yields NONE.
     */
    private const val CE_CHECK_MIN_INTERVAL_MS = 10_000L

    /**
     * capabilityName is the string reported as ChargeControlReporter.capability.
     */
    private enum class ChargeMechanism(val capabilityName: String) {
        FAN5405_CE_BIT("fan5405_ce_bit"),
        CURRENT_CMD("current_cmd"),
    }

    /**
     * currentBatteryState() puts -1 into soc and voltageMv when the broadcast lacks them.
     */
    private class BatteryState(val soc: Int, val plugged: Boolean, val voltageMv: Int)

    /**
     * Only "hold_80" enables protection; any other string the shop doc carries is handled like
     * off.
     */
    @Volatile private var currentMode: String = "off"

    /**
     * Consecutive-read counters: updateVoltageReads() feeds the first two with 3450 and 3550 mV,
     * nextAndroidLowReads() feeds the third, and rearmIfRecovered() feeds the last. evaluate()
     * treats a count of two as confirmed.
     */
    private var voltageLowReads = VoltageReads()
    private var voltageResumeReads = VoltageReads()
    private var androidLowReads = VoltageReads()
    private var rearmReads = VoltageReads()
    /**
     * -1 until a sample yields a gauge percentage in 0..100.
     */
    private var lastFuelGaugeSoc = -1
    /**
     * Fed raw counter samples only while stopped by the app, and reset at all other times.
     */
    private val stopLossDetector = StopLossDetector()
    /**
     * Ensures the restored-stop check is scheduled at most once per hold_80 session; cleared when
     * the mode leaves hold_80.
     */
    private var restoredStopVerificationScheduled = false

    /**
     * Created on the first sample for which capacityFor() returns a capacity. While it is null,
     * the app SOC is null.
     */
    private var socTracker: AppSocTracker? = null
    /**
     * Written to preferences after every change through persistAppSocState().
     */
    private var socState = AppSocState()

    /**
     * Uptime of the last gauge sample; 0 makes the next appSoc() call sample.
     */
    private var lastGaugeSampleMs = 0L

    /**
     * Latest timestamp returned by parseKernelBatteryEvents(), handed back on the next sample;
     * cleared with the SOC baseline.
     */
    private var lastKernelEventTimestampS: Double? = null

    /**
     * Failed stop writes in a row. The third failure gives up on the session, and
     * lastStopAttemptMs spaces the retries.
     */
    private var stopAttempts = 0
    private var lastStopAttemptMs = 0L

    /**
     * commandFailures sets the retry delay through commandRetryDelayMs(). It returns to 0 only
     * after a stop is verified.
     */
    private var commandFailures = 0
    /**
     * Due time checked by retryAfterCommandFailure() on every poll; null when no retry is pending.
     */
    private var commandRetryAtMs: Long? = null
    /**
     * Set by the write helpers to name the step that failed; it becomes part of the command_failed
     * reason.
     */
    private var lastCommandFailure: String? = null

    /**
     * While true, a mode change does not start a fresh session, and rearmIfRecovered() may lift
     * the latch.
     */
    private var lowBatteryLatched = false

    /**
     * Start of the current run of plugged reads showing discharge; null once a read breaks the
     * run.
     */
    private var pluggedDischargingSinceMs: Long? = null

    /**
     * Passed to isStopAllowed() together with the current uptime.
     */
    private var initUptimeMs = 0L

    /**
     * Persisted on every change and restored in init(), so a stop survives an app restart until
     * dropStopFromPreviousBoot() or a resume clears it.
     */
    @Volatile
    internal var stoppedByApp = false

    /**
     * While true, stop writes, verification and supervision are refused; only resumes are allowed.
     */
    @Volatile
    private var disabledForSession = false

    private var lastStopRewriteMs = 0L
    private var stopRewrites = 0

    /**
     * Zeroed by the delayed CE recheck so the throttle does not skip it.
     */
    private var lastCeCheckMs = 0L

    /**
     * Set before any other work, so a repeated call returns at once.
     */
    private var started = false

    // Once true, no new stop is written, so the shutdown resume cannot be
    // raced by a fresh stop.
    @Volatile
    internal var preparingForShutdown = false

    // Set while a resume could not be confirmed; a later successful resume
    // clears it.
    internal var resumeRequired = false

    // Safe to call more than once; only the first call does anything.
    fun init(context: Context) {
        if (started) {
            return
        }
        started = true
        initUptimeMs = SystemClock.elapsedRealtime()
        appContext = context.applicationContext
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        // Restored on the calling thread before the worker exists, so the worker's first task,
        // dropStopFromPreviousBoot(), sees the persisted flag.
        stoppedByApp = prefs.getBoolean(PREF_STOPPED_BY_APP, false)
        if (prefs.contains(PREF_LOW_BATTERY_RECOVERY_LEGACY)) {
            prefs.edit().remove(PREF_LOW_BATTERY_RECOVERY_LEGACY).apply()
        }
        // Also runs before the worker starts, so no worker task sees the empty default state.
        restoreAppSocState()

        val workerThread = HandlerThread("BatteryProtectionController")
        workerThread.start()
        thread = workerThread
        val workerHandler = Handler(workerThread.looper)
        handler = workerHandler

        // Boot cleanup and the latch restores do blocking root shell IO, so
        // they run on the worker, in order and ahead of the first evaluate().
        workerHandler.post {
            dropStopFromPreviousBoot()
            restoreLowBatteryLatch()
            restoreResumeNotEffectiveLatch()
        }

        // Lets the library refresh telemetry inline and request a synchronous
        // resume before shutdown.
        ChargeControlReporter.refreshHook = ::refreshTelemetryBlocking
        ChargeControlReporter.prepareForShutdownHook = ::prepareForShutdownBlocking
        // Registered only from API 28 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appContext.registerReceiver(ShutdownReceiver(), IntentFilter(Intent.ACTION_SHUTDOWN))
        }

        // Every shop doc is handed on; onModeChanged() only re-evaluates on a
        // real mode change.
        StatusManager.currentShopData.observeForever { shopData ->
            val nextMode = resolvedMode(shopData) ?: return@observeForever
            onModeChanged(nextMode)
        }
        // Each callback only queues work: evaluate() posts to the worker itself.
        BatteryInfos.getInstance(appContext).addListener(object : BatteryInfos.PowerCallback {
            override fun onConnected() {
                evaluate()
            }

            override fun onDisconnected() {
                // A stop never outlives the charger.
                handler?.post {
                    if (!preparingForShutdown && stoppedByApp) {
                        resumeCharging()
                    }
                }
                evaluate()
            }

            override fun onBatteryChanged(battery: Float, temperature: Float) {
                evaluate()
            }
        })
        // Periodic poll: retries a pending resume and a failed command, and
        // re-evaluates while hold_80 is selected.
        workerHandler.postDelayed(object : Runnable {
            override fun run() {
                if (resumeRequired) resumeCharging()
                retryAfterCommandFailure()
                if (!preparingForShutdown && currentMode == "hold_80") {
                    evaluate()
                }
                // Reschedules through handler, so the loop runs for as long as the worker thread
                // does.
                handler?.postDelayed(this, FUEL_GAUGE_POLL_MS)
            }
        }, FUEL_GAUGE_POLL_MS)
        // Apply the current shop doc right away rather than waiting for the next emission.
        workerHandler.post {
            currentMode = "off"
            resolvedMode(StatusManager.currentShopData.value)?.let(::onModeChanged)
        }
    }

    // The mode as assigned to *this* device, straight from the last shop doc;
    // null while no doc carries our device entry yet.
    private fun resolvedMode(shopData: CurrentShop?): String? {
        val deviceId = CurrentDevice.getInstance().device_id
        // An entry whose mode is null counts as "off".
        return shopData?.devices?.find { it.device_id == deviceId }?.let { it.battery_protection_mode ?: "off" }
    }

    private fun onModeChanged(nextMode: String) {
        handler?.post {
            // Mode changes are ignored once the shutdown resume has begun.
            if (preparingForShutdown) return@post
            val previousMode = currentMode
            currentMode = nextMode
            // A fresh mode starts a fresh session unless a latch holds it.
            if (nextMode != previousMode && !lowBatteryLatched &&
                    !prefs.contains(PREF_RESUME_NOT_EFFECTIVE_BOOT_ID)) {
                disabledForSession = false
                stopAttempts = 0
            }
            // Clears both the in-memory and the persisted latches, including the low-battery latch
            // times, so permanence is counted again from scratch.
            if (nextMode != "hold_80") {
                // Any other mode clears every latch.
                disabledForSession = false
                lowBatteryLatched = false
                prefs.edit()
                    .remove(PREF_LOW_BATTERY_BOOT_ID)
                    .remove(PREF_LOW_BATTERY_LATCH_TIMES)
                    .remove(PREF_LOW_BATTERY_PERMANENT)
                    .remove(PREF_RESUME_NOT_EFFECTIVE_BOOT_ID)
                    .apply()
                stopAttempts = 0
            }
            // A stop must never outlive its mode.
            if (nextMode != "hold_80" && stoppedByApp) {
                resumeCharging()
            }
            if (nextMode != "hold_80") {
                restoredStopVerificationScheduled = false
            }
            // For example, mode "off" reports a null reason, or "resume_failed" while a resume is
            // still pending.
            if (!gatePassed(nextMode)) {
                // A stuck resume stays declared.
                reportUnavailable(if (resumeRequired) "resume_failed" else gateFailureReason(nextMode))
                return@post
            }
            // Clearing the reason below is skipped while a latch has disabled the session.
            ChargeControlReporter.capability = reportedCapability()
            // A latched session keeps its reason.
            if (!disabledForSession) {
                ChargeControlReporter.protectionUnavailableReason = null
            }
            // A repeated doc with the same mode does not re-evaluate; the poll and battery
            // callbacks cover that case.
            if (nextMode != previousMode) {
                evaluate("mode_changed")
            }
            // Runs on every accepted doc; the flag inside makes it act once per session.
            scheduleRestoredStopVerification()
        }
    }

    // Verifies, once per hold_80 session, that a stop restored from the
    // preferences still holds.
    private fun scheduleRestoredStopVerification() {
        if (preparingForShutdown || disabledForSession) return
        if (currentMode != "hold_80" || !stoppedByApp || restoredStopVerificationScheduled) return
        // Samples first to get a counter baseline. Without a counter it returns before setting the
        // flag, so a later doc can try again.
        sampleFuelGauge()
        val baseline = socState.lastCarMah ?: return
        val anchored = socTracker?.socPercent(socState) != null
        val androidSoc = currentBatteryState().soc
        // Set before posting, so repeated docs during the five-minute wait do not schedule a
        // second check.
        restoredStopVerificationScheduled = true
        handler?.postDelayed(
            {
                // Checked again when the task fires, since the mode or the stop may have changed
                // during the delay.
                if (currentMode == "hold_80" && stoppedByApp) {
                    verify(true, "restored_stop", baseline, anchored, androidSoc,
                        attempt = 1, inconclusiveCount = 0)
                }
            },
            VERIFY_DELAY_MS
        )
    }

    // --- App-measured SOC ---

    private fun hasFuelGauge(): Boolean = File(NODE_FUEL_GAUGE_SOC).exists()

    // Forgets the anchor and the whole baseline behind it, keeping only the boot id.
    private fun invalidateAppSoc(bootId: String? = socState.bootId) {
        // Keeps the given boot id, by default the current one, so the next sample does not
        // invalidate again.
        socState = AppSocState(bootId = bootId)
        lastKernelEventTimestampS = null
        lastGaugeSampleMs = 0L
        ChargeControlReporter.appSocPercent = null
        persistAppSocState()
    }

    private fun recoverFromLowBattery(detail: String) {
        // The new time is appended before recentLatches() filters the list, so isLatchPermanent()
        // judges the history including this latch.
        val now = System.currentTimeMillis()
        val latches = recentLatches(readLatchTimes() + now, now)
        val permanent = isLatchPermanent(latches, now)
        // commit() writes synchronously, so the latch is on disk before giveUpOnSession() resumes
        // charging.
        prefs.edit()
            .putString(PREF_LOW_BATTERY_BOOT_ID, readBootId())
            .putString(PREF_LOW_BATTERY_LATCH_TIMES, latches.joinToString(","))
            .putBoolean(PREF_LOW_BATTERY_PERMANENT, permanent)
            .commit()
        lowBatteryLatched = true
        // Re-arming needs a fresh run of good reads taken after this latch.
        rearmReads = VoltageReads()
        invalidateAppSoc()
        giveUpOnSession(lowBatteryReason(permanent), "low battery ($detail), resuming charging")
    }

    private fun lowBatteryReason(permanent: Boolean): String =
        if (permanent) "battery_low_repeated" else "battery_low"

    /**
     * A missing key gives an empty list; malformed entries are dropped.
     */
    private fun readLatchTimes(): List<Long> =
        prefs.getString(PREF_LOW_BATTERY_LATCH_TIMES, null)
            ?.split(",")
            ?.mapNotNull { it.trim().toLongOrNull() }
            ?: emptyList()

    private fun restoreLowBatteryLatch() {
        val permanent = prefs.getBoolean(PREF_LOW_BATTERY_PERMANENT, false)
        val latchBootId = prefs.getString(PREF_LOW_BATTERY_BOOT_ID, null)
        // A permanent latch is honoured on any boot. Otherwise shouldHonourLatch() decides, and a
        // stale boot id is removed.
        if (!permanent && !shouldHonourLatch(latchBootId, readBootId())) {
            if (latchBootId != null) {
                prefs.edit().remove(PREF_LOW_BATTERY_BOOT_ID).apply()
            }
            return
        }
        disabledForSession = true
        lowBatteryLatched = true
        // The first poll sees resumeRequired and writes a resume, which undoes any stop left from
        // before.
        resumeRequired = true
        ChargeControlReporter.protectionUnavailableReason = lowBatteryReason(permanent)
    }

    // Re-arms a non-permanent low-battery latch after two consecutive plugged
    // reads at 4000 mV or more.
    private fun rearmIfRecovered(plugged: Boolean, voltageMv: Int) {
        if (!lowBatteryLatched) return
        // A permanent latch never re-arms here; only a mode other than hold_80 clears it.
        if (prefs.getBoolean(PREF_LOW_BATTERY_PERMANENT, false)) return
        rearmReads = nextConsecutiveReads(rearmReads, SystemClock.elapsedRealtime(), plugged && voltageMv >= REARM_MIN_MV)
        if (rearmReads.count < REARM_CONFIRM_READS) return
        Logger.info("BatteryProtectionController: plugged in at $voltageMv mV, re-arming hold_80 after battery_low")
        // Only the boot id is removed. The latch times stay, so repeated latches still count
        // toward permanence.
        prefs.edit().remove(PREF_LOW_BATTERY_BOOT_ID).apply()
        lowBatteryLatched = false
        disabledForSession = false
        rearmReads = VoltageReads()
        stopAttempts = 0
        ChargeControlReporter.protectionUnavailableReason = null
        updateStateReport()
        // Telemetry is refreshed before the re-arm ping is posted.
        readTelemetry()
        mainHandler.post { RestClient.getInstance().postPing(true, "protection_rearmed") }
    }

    internal fun resumeCharging(): Boolean {
        // When nothing was stopped and no node exists, there is nothing to undo, so this counts as
        // success.
        if (!stoppedByApp && detectMechanism() == null) {
            resumeRequired = false
            return true
        }
        val resumed = writeCommand(true)
        // A failed resume sets resumeRequired, so the poll retries it every 30 s.
        resumeRequired = !resumed
        if (resumed) {
            stoppedByApp = false
            persistStoppedByApp()
            // Only resume_failed is cleared; latch reasons stay.
            if (ChargeControlReporter.protectionUnavailableReason == "resume_failed") {
                ChargeControlReporter.protectionUnavailableReason = null
            }
            updateStateReport()
            return true
        }
        ChargeControlReporter.state = "unknown"
        ChargeControlReporter.protectionModeApplied = "off"
        ChargeControlReporter.protectionUnavailableReason = "resume_failed"
        return false
    }

    internal fun prepareForShutdownBlocking(timeoutMs: Long): Boolean {
        // Set before posting, so queued evaluate() and mode tasks return early and no new stop can
        // follow the resume.
        preparingForShutdown = true
        val workerHandler = handler ?: return false
        val latch = CountDownLatch(1)
        var succeeded = false
        workerHandler.post {
            try {
                // Resumes whenever the device could be stopped: a supported model with a node, a
                // persisted stop, or a pending resume.
                succeeded = if ((isModelAllowed() && detectMechanism() != null) || stoppedByApp || resumeRequired) {
                    resumeCharging()
                } else {
                    true
                }
                if (succeeded) {
                    // commit() makes the cleared flag durable before the caller proceeds with
                    // shutdown.
                    succeeded = prefs.edit().putBoolean(PREF_STOPPED_BY_APP, false).commit()
                }
            } finally {
                latch.countDown()
            }
        }
        // On timeout this returns false even if the task completes later. When the latch opens in
        // time, await() makes the worker's write to succeeded visible here.
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS) && succeeded
    }

    private fun appSoc(forceRead: Boolean = false): Int? {
        val now = SystemClock.elapsedRealtime()
        // For example, with a sample taken 15 s ago and no force, no read happens and the cached
        // SOC is returned.
        if (forceRead || now - lastGaugeSampleMs >= FUEL_GAUGE_MIN_READ_INTERVAL_MS) {
            sampleFuelGauge()
        }
        return socTracker?.socPercent(socState)
    }

    private fun sampleFuelGauge() {
        val bootId = readBootId()
        // Without a boot id the baseline cannot be tied to a boot, so it is dropped entirely.
        if (bootId == null) {
            invalidateAppSoc(null)
            return
        }
        // Counters from another boot are not comparable, so the baseline restarts under the new
        // id.
        if (socState.bootId != bootId) {
            invalidateAppSoc(bootId)
        }
        // One shell call prints the counter, qmax and gauge percentage, then the separator, then
        // the kernel log lines matching the reset or full-charge messages.
        val lines = RootShell.output(
            "cat $FUEL_GAUGE_DIR/FG_g_fg_dbg_bat_car $FUEL_GAUGE_DIR/FG_g_fg_dbg_bat_qmax $NODE_FUEL_GAUGE_SOC; " +
                "echo ---; dmesg | grep -E 'resetBatteryMeter=\\(1\\)|Battery full and disable charging'"
        ) ?: return
        // Gauge values come before the separator, kernel log lines after it.
        val separator = lines.indexOfFirst { it.trim() == "---" }
        // A separator at index 0, or none at all, means there are no gauge lines.
        if (separator < 1) return
        // The counter is required; qmax is optional and ignored unless positive.
        val carMah = lines[0].trim().toIntOrNull() ?: return
        val qmaxMah = lines.getOrNull(1)?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        lastFuelGaugeSoc = lines.getOrNull(2)?.trim()?.toIntOrNull()?.takeIf { it in 0..100 } ?: -1
        // Created at most once; later samples reuse the same tracker and capacity.
        val tracker = socTracker ?: capacityFor(Build.MODEL, qmaxMah)?.let { capacity ->
            AppSocTracker(capacity).also { socTracker = it }
        } ?: return
        val events = parseKernelBatteryEvents(lines.subList(separator + 1, lines.size), lastKernelEventTimestampS)
        lastKernelEventTimestampS = events.latestTimestampS
        val now = SystemClock.elapsedRealtime()
        val sample = GaugeSample(now, carMah, events.resetSeen, events.realFullSeen, bootId)
        socState = tracker.update(socState, sample)
        // Anchors at Android's full report only when no anchor exists, the device is plugged with
        // status full, and the voltage is plausible for a full battery.
        if (socState.anchorUptimeMs == null && isPluggedAndFull() &&
                isPlausibleAndroidFull(currentBatteryState().voltageMv, stoppedByApp)) {
            socState = tracker.anchorAtAndroidFull(socState, sample)
        }
        lastGaugeSampleMs = now
        persistAppSocState()
        ChargeControlReporter.appSocPercent = tracker.socPercent(socState)
        // For example, after one rewrite with no charging detected for 10 minutes, stopRewrites
        // returns to 0 and superviseStop() may rewrite again.
        if (stoppedByApp) {
            stopLossDetector.onSample(now, carMah)
            if (stopRewrites > 0 && !stopLossDetector.chargingDetected &&
                    now - lastStopRewriteMs >= STOP_REWRITE_FORGET_MS) {
                stopRewrites = 0
            }
        } else {
            stopLossDetector.reset()
            stopRewrites = 0
        }
    }

    /**
     * The last raw counter plus offsetMah; null until a counter has been read.
     */
    private fun appCounterMah(): Int? = socState.lastCarMah?.let { it + socState.offsetMah }

    private fun readTelemetry() {
        if (!isModelAllowed() || !hasFuelGauge()) return
        // The shell prints one line per value, in the loop's order; unreadable lines become null.
        val values = RootShell.output(
            "cd $FUEL_GAUGE_DIR && for n in percentage_fg bat_car bat_qmax bat_current; " +
                "do echo \$(cat FG_g_fg_dbg_\$n); done"
        )?.map { it.trim().toIntOrNull() }
        ChargeControlReporter.fuelGaugeSocPercent = values?.getOrNull(0)?.takeIf { it in 0..100 }
        ChargeControlReporter.fuelGaugeBatCarMah = values?.getOrNull(1)
        ChargeControlReporter.fuelGaugeQmaxMah = values?.getOrNull(2)?.takeIf { it > 0 }
        // The raw value is negated and divided by ten, so a raw 1200 becomes -120.
        ChargeControlReporter.fuelGaugeCurrentMa = values?.getOrNull(3)?.let { -it / 10 }
        val currentMa = ChargeControlReporter.fuelGaugeCurrentMa
        val now = SystemClock.elapsedRealtime()
        // For example, a plugged read of -120 starts a run (or keeps its start time), and the
        // report gives whole minutes since that start.
        pluggedDischargingSinceMs =
            if (currentBatteryState().plugged && currentMa != null && currentMa < PLUGGED_DISCHARGING_MA) {
                pluggedDischargingSinceMs ?: now
            } else {
                null
            }
        ChargeControlReporter.pluggedDischargingMin = pluggedDischargingSinceMs?.let { ((now - it) / 60_000L).toInt() }
        // Null when the node is absent, not only when the read fails.
        ChargeControlReporter.fan5405Reg1 = if (File(NODE_FAN5405).exists()) readFan5405Register() else null
    }

    internal fun refreshTelemetryBlocking(timeoutMs: Long) {
        if (!isModelAllowed()) return
        val workerHandler = handler ?: return
        val latch = CountDownLatch(1)
        workerHandler.post {
            try {
                readTelemetry()
            } finally {
                latch.countDown()
            }
        }
        // The await result is ignored; the caller returns after the timeout either way.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun isModelAllowed(): Boolean {
        // For example, "ZL 809 Pro" becomes "zl809pro", which contains "zl809".
        val model = Build.MODEL.lowercase().replace(" ", "")
        return ALLOWLIST_MODEL_SUBSTRINGS.any { model.contains(it) }
    }

    private fun currentBatteryState(): BatteryState {
        // The null receiver reads the sticky battery broadcast without registering anything.
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra("level", -1) ?: -1
        val scale = intent?.getIntExtra("scale", -1) ?: -1
        // For example, level 45 with scale 50 gives 90; a missing or inconsistent pair gives -1.
        val soc = if (level >= 0 && level <= scale && scale > 0) level * 100 / scale else -1
        val plugged = (intent?.getIntExtra("plugged", 0) ?: 0) != 0
        val voltageMv = intent?.getIntExtra("voltage", -1) ?: -1
        return BatteryState(soc, plugged, voltageMv)
    }

    private fun isPluggedAndFull(): Boolean {
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = (intent?.getIntExtra("plugged", 0) ?: 0) != 0
        val status = intent?.getIntExtra("status", -1) ?: -1
        return plugged && status == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun evaluate(trigger: String? = null) {
        handler?.post {
            if (preparingForShutdown) return@post
            val state = currentBatteryState()
            val soc = state.soc
            val plugged = state.plugged
            // The counters advance on every evaluation, whatever the mode, so they are current
            // when hold_80 applies.
            updateVoltageReads(state.voltageMv)
            androidLowReads = nextAndroidLowReads(androidLowReads, SystemClock.elapsedRealtime(), soc)
            // Low voltage counts only while plugged and after two confirmed low reads.
            val lowVoltage = plugged && voltageLowReads.count >= VOLTAGE_CONFIRM_READS
            // Latches low battery only when protection could be in effect: stopped, with a resume
            // pending, or with the gate passing.
            if (!disabledForSession && currentMode == "hold_80" && lowVoltage &&
                    (stoppedByApp || resumeRequired || gatePassed(currentMode))) {
                recoverFromLowBattery("Android $soc%, ${state.voltageMv} mV")
                return@post
            }
            if (currentMode == "hold_80") {
                rearmIfRecovered(plugged, state.voltageMv)
            }
            // A disabled session that is still stopped retries the resume on every evaluation
            // until it holds.
            if (disabledForSession && (stoppedByApp || resumeRequired)) {
                resumeCharging()
            }
            if (!disabledForSession && currentMode == "hold_80" && gatePassed(currentMode)) {
                val now = SystemClock.elapsedRealtime()
                // Failed stops are retried at most every two minutes.
                val stopAllowed = isStopAllowed(now, initUptimeMs) &&
                    (stopAttempts == 0 || now - lastStopAttemptMs >= RETRY_DELAY_MS)
                // With a fuel gauge, the app-measured SOC drives the decision; otherwise Android's
                // own SOC does.
                val action = if (hasFuelGauge()) {
                    nextActionForAppSoc(
                        appSoc(), plugged, stoppedByApp, soc, lastFuelGaugeSoc,
                        voltageLowReads.count, voltageResumeReads.count, stopAllowed, androidLowReads.count
                    )
                } else {
                    // For example, Android 12% with fewer than two confirmed low reads passes -1
                    // instead of 12.
                    nextAction(if (soc in 0..LOW_BATTERY_PERCENT && androidLowReads.count < ANDROID_LOW_CONFIRM_READS) -1 else soc, plugged, stoppedByApp)
                        .let { if (it == ProtectionAction.STOP && !stopAllowed) ProtectionAction.NONE else it }
                }
                when (action) {
                    ProtectionAction.STOP -> applyCommand(true, trigger ?: "charge_stopped")
                    ProtectionAction.RESUME -> applyCommand(false, trigger ?: "charge_resumed")
                    ProtectionAction.RESUME_LOW_VOLTAGE -> {
                        Logger.info("BatteryProtectionController: voltage ${state.voltageMv} mV, resuming charging")
                        invalidateAppSoc()
                        applyCommand(false, "charge_resumed_low_voltage")
                    }
                    ProtectionAction.RESUME_LOW_SOC -> resumeForLowSoc(soc, state.voltageMv)
                    ProtectionAction.DISABLE -> recoverFromLowBattery("Android $soc%, ${state.voltageMv} mV")
                    // Without a state change, the stop is still policed: the CE bit is checked and
                    // counter rises are caught.
                    ProtectionAction.NONE -> {
                        reassertStopIfNeeded()
                        superviseStop(plugged)
                        updateStateReport()
                    }
                }
                return@post
            }
            // Reached when the gate fails or the session is disabled; a latch's reason is left in
            // place.
            ChargeControlReporter.capability = reportedCapability()
            ChargeControlReporter.state = "unknown"
            ChargeControlReporter.protectionModeApplied = "off"
            ChargeControlReporter.appSocPercent = null
            if (!disabledForSession) {
                ChargeControlReporter.protectionUnavailableReason = gateFailureReason(currentMode)
            }
        }
    }

    private fun resumeForLowSoc(androidSoc: Int, voltageMv: Int) {
        // With no anchor and no stop there is nothing to drop or undo, so only the report is
        // refreshed.
        if (socState.anchorUptimeMs == null && !stoppedByApp) {
            updateStateReport()
            return
        }
        val appSocPercent = ChargeControlReporter.appSocPercent
        Logger.info(
            "BatteryProtectionController: low SOC (app $appSocPercent%, Android $androidSoc%, fg " +
                "$lastFuelGaugeSoc%, $voltageMv mV), dropping the reference and resuming"
        )
        invalidateAppSoc()
        // While stopped, the resume goes through applyCommand(), which verifies it; otherwise a
        // plain resume is written without verification.
        if (stoppedByApp) {
            applyCommand(false, "charge_resumed_low_soc")
            return
        }
        resumeCharging()
    }

    // Resume and low-battery voltage thresholds, in mV.
    private fun updateVoltageReads(voltageMv: Int) {
        val now = SystemClock.elapsedRealtime()
        voltageResumeReads = nextVoltageReads(voltageResumeReads, now, voltageMv, VOLTAGE_RESUME_MV)
        voltageLowReads = nextVoltageReads(voltageLowReads, now, voltageMv, VOLTAGE_LOW_MV)
    }

    private fun applyCommand(stop: Boolean, trigger: String) {
        if (preparingForShutdown || disabledForSession) return
        val fuelGauge = hasFuelGauge()
        // The counter is sampled before the write, giving verify() its baseline.
        val rawCounterAtApply = if (fuelGauge) {
            sampleFuelGauge()
            socState.lastCarMah
        } else {
            null
        }
        val appSocKnown = fuelGauge && socTracker?.socPercent(socState) != null
        val androidSoc = currentBatteryState().soc
        // For example, the first two failed stops leave stopAttempts at 1 and 2, resume, and wait
        // two minutes. The third reaches 3 and gives up through command_failed.
        if (!writeCommand(!stop)) {
            if (stop && ++stopAttempts < MAX_COMMAND_ATTEMPTS) {
                lastStopAttemptMs = SystemClock.elapsedRealtime()
                Logger.error("BatteryProtectionController: stop command failed ($stopAttempts/3), will retry")
                resumeCharging()
                return
            }
            val failure = lastCommandFailure ?: "unknown"
            // The count grows across failures and is reset only when a stop is verified.
            val retryDelayMs = commandRetryDelayMs(++commandFailures)
            commandRetryAtMs = SystemClock.elapsedRealtime() + retryDelayMs
            giveUpOnSession(
                "command_failed:$failure",
                "charge command failed ($failure, $commandFailures in a row), retrying in ${retryDelayMs / 60_000L} min"
            )
            return
        }
        stoppedByApp = stop
        persistStoppedByApp()
        if (stop) {
            // Tags the stop with this boot, so dropStopFromPreviousBoot() resumes it after a
            // reboot.
            persistStopBootId()
        }
        updateStateReport()
        if (stop) {
            handler?.postDelayed({
                lastCeCheckMs = 0L
                reassertStopIfNeeded()
            }, CE_RECHECK_DELAY_MS)
        }
        handler?.postDelayed({
            // Compares against the values taken just before the write.
            verify(stop, trigger, rawCounterAtApply, appSocKnown, androidSoc, attempt = 1, inconclusiveCount = 0)
        }, VERIFY_DELAY_MS)
    }

    // The charger may clear the CE bit on its own; set it again while stopped.
    private fun reassertStopIfNeeded() {
        if (preparingForShutdown || disabledForSession || currentMode != "hold_80" || !stoppedByApp) return
        // Only the fan5405 register has a CE bit to check.
        if (detectMechanism() != ChargeMechanism.FAN5405_CE_BIT) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastCeCheckMs < CE_CHECK_MIN_INTERVAL_MS) return
        lastCeCheckMs = now
        val register = readFan5405Register()
        // A failed read is skipped; it never counts as a cleared bit.
        if (register != null && (register and FAN5405_CE_BIT) == 0) {
            Logger.info("BatteryProtectionController: CE bit cleared by the charger, re-applying stop")
            // Rewrites through the full path, which also rewrites current_cmd and checks the
            // readback.
            writeCommand(false)
        }
    }

    private fun verify(
        stop: Boolean,
        trigger: String,
        rawCounterAtApply: Int?,
        appSocKnownAtApply: Boolean,
        displayedAtApply: Int,
        attempt: Int,
        inconclusiveCount: Int,
    ) {
        // Drops the check if the session, mode or stop state has moved on during the delay.
        if (preparingForShutdown || disabledForSession || currentMode != "hold_80" || stop != stoppedByApp) return
        val result = if (rawCounterAtApply != null) {
            sampleFuelGauge()
            val lastCarMah = socState.lastCarMah
            // Without a current counter, or for a resume with no app SOC at apply time, no trend
            // is judged and the command counts as effective.
            when {
                lastCarMah == null -> TrendResult.EFFECTIVE
                !stop && !appSocKnownAtApply -> TrendResult.EFFECTIVE
                else -> trendResult(stop, rawCounterAtApply, lastCarMah)
            }
        } else {
            val soc = currentBatteryState().soc
            // For example, a stop applied at Android 80% that reads 81% after five minutes is not
            // effective; 80% or lower is.
            if (if (stop) soc <= displayedAtApply else soc >= displayedAtApply) {
                TrendResult.EFFECTIVE
            } else {
                TrendResult.NOT_EFFECTIVE
            }
        }
        if (result == TrendResult.INCONCLUSIVE && inconclusiveCount < MAX_INCONCLUSIVE_VERIFICATIONS) {
            handler?.postDelayed({
                verify(stop, trigger, rawCounterAtApply, appSocKnownAtApply, displayedAtApply, attempt,
                    inconclusiveCount + 1)
            }, VERIFY_DELAY_MS)
            return
        }
        // EFFECTIVE, and INCONCLUSIVE after its retries run out, are both treated as success.
        if (result != TrendResult.NOT_EFFECTIVE) {
            if (stop) {
                stopAttempts = 0
                commandFailures = 0
            }
            readTelemetry()
            mainHandler.post { RestClient.getInstance().postPing(true, trigger) }
            return
        }
        // A failed stop gives up at once; only resumes are rewritten.
        if (stop) {
            giveUpOnSession(
                "stop_not_effective",
                "$trigger not effective (${describeChange(rawCounterAtApply, displayedAtApply)} over 300s)"
            )
            return
        }
        // The third failed resume check latches resume_not_effective for this boot.
        if (attempt >= MAX_COMMAND_ATTEMPTS) {
            latchResumeNotEffective(describeChange(rawCounterAtApply, displayedAtApply))
            return
        }
        // A new baseline is taken right after the rewrite, so the next check measures only the
        // trend since then.
        Logger.error("BatteryProtectionController: $trigger not effective ($attempt/3), rewriting the resume")
        resumeCharging()
        val counterNow = if (hasFuelGauge()) {
            sampleFuelGauge()
            socState.lastCarMah
        } else {
            null
        }
        val socNow = currentBatteryState().soc
        handler?.postDelayed({
            verify(stop, trigger, counterNow, appSocKnownAtApply, socNow, attempt + 1, 0)
        }, VERIFY_DELAY_MS)
    }

    private fun describeChange(rawCounterAtApply: Int?, displayedAtApply: Int): String {
        if (rawCounterAtApply != null) {
            // Reads the current values at call time, so the text shows the change from apply time
            // until now.
            return "$rawCounterAtApply -> ${socState.lastCarMah} raw mAh"
        }
        return "$displayedAtApply% -> ${currentBatteryState().soc}%"
    }

    private fun latchResumeNotEffective(detail: String) {
        // commit() stores the latch before giveUpOnSession() acts.
        prefs.edit().putString(PREF_RESUME_NOT_EFFECTIVE_BOOT_ID, readBootId()).commit()
        giveUpOnSession("resume_not_effective", "resume not effective ($detail)")
    }

    private fun restoreResumeNotEffectiveLatch() {
        val latchBootId = prefs.getString(PREF_RESUME_NOT_EFFECTIVE_BOOT_ID, null) ?: return
        // A latch from another boot is dropped; one from this boot disables the session again.
        if (shouldHonourLatch(latchBootId, readBootId())) {
            disabledForSession = true
            ChargeControlReporter.protectionUnavailableReason = "resume_not_effective"
            return
        }
        prefs.edit().remove(PREF_RESUME_NOT_EFFECTIVE_BOOT_ID).apply()
    }

    internal fun retryAfterCommandFailure() {
        val retryAt = commandRetryAtMs ?: return
        if (SystemClock.elapsedRealtime() < retryAt) return
        // Cleared once due, so each failure gets a single retry.
        commandRetryAtMs = null
        if (!disabledForSession) return
        val reason = ChargeControlReporter.protectionUnavailableReason
        // Only command_failed reasons lift the session; low-battery and other latches stay in
        // force.
        if (reason != null && reason.startsWith("command_failed")) {
            Logger.info("BatteryProtectionController: retrying after command_failed ($commandFailures in a row)")
            disabledForSession = false
            stopAttempts = 0
            ChargeControlReporter.protectionUnavailableReason = null
        }
    }

    private fun giveUpOnSession(reason: String, detail: String) {
        Logger.error("BatteryProtectionController: $detail, disabling for this session")
        // Set first, so writeCommand() refuses any stop; the resume that follows is still written.
        disabledForSession = true
        ChargeControlReporter.protectionUnavailableReason = reason
        resumeCharging()
        readTelemetry()
        mainHandler.post { RestClient.getInstance().postPing(true, "protection_error") }
    }

    // Re-applies a stop once if the counter keeps rising, then gives up.
    private fun superviseStop(plugged: Boolean) {
        if (preparingForShutdown || disabledForSession || currentMode != "hold_80" || !stoppedByApp) return
        if (!plugged || !hasFuelGauge()) return
        // The detector only flags charging from samples taken while stopped.
        if (!stopLossDetector.chargingDetected) return
        if (stopRewrites < MAX_STOP_REWRITES) {
            stopRewrites++
            lastStopRewriteMs = SystemClock.elapsedRealtime()
            Logger.info("BatteryProtectionController: counter rising while stopped, re-applying stop")
            writeCommand(false)
            // After a rewrite, a fresh rise is needed before the next decision.
            stopLossDetector.reset()
            return
        }
        giveUpOnSession("stop_lost", "counter still rising while stopped after re-applying the stop")
    }

    private fun dropStopFromPreviousBoot() {
        if (!stoppedByApp) return
        val bootId = readBootId()
        // A stop tagged with this boot is kept. A missing boot id on either side counts as a
        // previous boot.
        if (bootId != null && bootId == prefs.getString(PREF_STOP_BOOT_ID, null)) return
        Logger.info("BatteryProtectionController: stop from a previous boot, requesting resume")
        if (!resumeCharging()) {
            // A failed resume disables the session, and resumeRequired keeps the poll retrying the
            // resume.
            disabledForSession = true
        }
    }

    /**
     * The first output line, trimmed; empty output gives null.
     */
    private fun readBootId(): String? =
        RootShell.output("cat $NODE_BOOT_ID")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    private fun persistStopBootId() {
        prefs.edit().putString(PREF_STOP_BOOT_ID, readBootId()).apply()
    }

    private fun updateStateReport() {
        ChargeControlReporter.state = if (stoppedByApp) "stopped_by_app" else "charging_allowed"
        // Reports hold_80 only when the mode, the gate and the session all allow it.
        val applied = currentMode == "hold_80" && gatePassed(currentMode) && !disabledForSession
        ChargeControlReporter.protectionModeApplied = if (applied) "hold_80" else "off"
        if (applied) {
            ChargeControlReporter.capability = reportedCapability()
            // A pending resume keeps its reason.
            if (!resumeRequired) {
                ChargeControlReporter.protectionUnavailableReason = null
            }
        }
    }

    private fun gatePassed(mode: String): Boolean {
        if (mode != "hold_80") return false
        // Checks run in order from the cheapest check to the root probe, then the file probes;
        // gateFailureReason() follows the same order to name the first failure.
        return isModelAllowed() && RootShell.isAvailable() && detectMechanism() != null
    }

    private fun gateFailureReason(mode: String): String? {
        if (mode != "hold_80") return null
        if (!isModelAllowed()) return "model_not_allowed"
        if (!RootShell.isAvailable()) return "no_root"
        if (detectMechanism() == null) return "node_missing"
        return null
    }

    private fun detectMechanism(): ChargeMechanism? = when {
        File(NODE_FAN5405).exists() -> ChargeMechanism.FAN5405_CE_BIT
        File(NODE_CURRENT_CMD).exists() -> ChargeMechanism.CURRENT_CMD
        else -> null
    }

    private fun reportedCapability(): String {
        if (!isModelAllowed()) return "none"
        return detectMechanism()?.capabilityName ?: "none"
    }

    private fun reportUnavailable(reason: String?) {
        ChargeControlReporter.capability = reportedCapability()
        ChargeControlReporter.state = "unknown"
        ChargeControlReporter.protectionModeApplied = "off"
        ChargeControlReporter.protectionUnavailableReason = reason
        ChargeControlReporter.appSocPercent = null
    }

    // A resume is always written; a stop is refused while shutting down or disabled.
    private fun writeCommand(resume: Boolean): Boolean {
        if (!resume && (preparingForShutdown || disabledForSession)) return false
        // Cleared so that any failure value seen after the call comes from this write.
        lastCommandFailure = null
        return try {
            when (detectMechanism()) {
                ChargeMechanism.FAN5405_CE_BIT -> writeFan5405Command(resume)
                ChargeMechanism.CURRENT_CMD -> writeCurrentCmdCommand(resume).also {
                    if (!it) lastCommandFailure = "current_cmd_write"
                }
                null -> {
                    Logger.error("BatteryProtectionController: writeCommand called with no mechanism detected")
                    lastCommandFailure = "node_missing"
                    false
                }
            }
        } catch (e: RootShell.UnavailableException) {
            Logger.error("BatteryProtectionController: charge command failed", e)
            lastCommandFailure = "shell_died"
            false
        }
    }

    @Throws(RootShell.UnavailableException::class)
    private fun writeCurrentCmdCommand(resume: Boolean): Boolean =
        RootShell.run("echo \"${if (resume) "0 0" else "0 1"}\" > $NODE_CURRENT_CMD") == 0

    @Throws(RootShell.UnavailableException::class)
    private fun writeFan5405Command(resume: Boolean): Boolean {
        // current_cmd is written as well, and its failure does not stop the register write that
        // follows.
        val currentCmdWritten = writeCurrentCmdCommand(resume)
        val register = readFan5405Register()
        if (register == null) {
            Logger.error("BatteryProtectionController: fan5405 register read failed")
            lastCommandFailure = "ce_read"
            return false
        }
        // Read-modify-write of the CE bit: for example, register 10 with a stop becomes 10 or 4 =
        // 14, which is written as hex "e".
        val registerWritten = writeFan5405Register(
            if (resume) register and FAN5405_CE_BIT.inv() else register or FAN5405_CE_BIT
        )
        val readback = readFan5405Register()
        // The readback must show the bit set for a stop and cleared for a resume.
        val readbackMatches = readback != null && ((readback and FAN5405_CE_BIT) != 0) == !resume
        // Names the first failing step, so the reported reason points at the earliest failure.
        lastCommandFailure = when {
            !currentCmdWritten -> "current_cmd_write"
            !registerWritten -> "ce_write"
            readback == null -> "ce_readback_missing"
            !readbackMatches -> "ce_readback_mismatch"
            else -> null
        }
        return currentCmdWritten && registerWritten && readbackMatches
    }

    // Selects the register, then reads it back.
    private fun readFan5405Register(): Int? =
        RootShell.output("echo '$FAN5405_REGISTER' > $NODE_FAN5405; cat $NODE_FAN5405")
            ?.lastOrNull()?.trim()?.toIntOrNull()

    @Throws(RootShell.UnavailableException::class)
    private fun writeFan5405Register(value: Int): Boolean =
        RootShell.run("echo '$FAN5405_REGISTER ${value.toString(16)}' > $NODE_FAN5405") == 0

    private fun persistStoppedByApp() {
        // apply() persists asynchronously; prepareForShutdownBlocking() uses commit() when the
        // write must be durable.
        prefs.edit().putBoolean(PREF_STOPPED_BY_APP, stoppedByApp).apply()
    }

    // Stored as ten ';'-separated fields; restoreAppSocState() reads them back in this order.
    private fun persistAppSocState() {
        val state = socState
        val pendingReset = state.pendingReset
        val fields = listOf(
            state.offsetMah,
            state.anchorUptimeMs,
            state.lastCarMah,
            state.lastUptimeMs,
            pendingReset?.carBeforeMah,
            pendingReset?.carBeforeUptimeMs,
            pendingReset?.reportedUptimeMs,
            pendingReset?.realFull,
            lastKernelEventTimestampS,
            state.bootId,
        )
        // Null fields become empty strings. For example, a state with no pending reset leaves
        // fields 4 to 7 empty.
        prefs.edit()
            .putString(PREF_APP_SOC_STATE, fields.joinToString(";") { it?.toString() ?: "" })
            .apply()
    }

    private fun restoreAppSocState() {
        val fields = prefs.getString(PREF_APP_SOC_STATE, null)?.split(";") ?: return
        // A string with the wrong field count is ignored, which leaves the empty default state.
        if (fields.size != 10) return
        // A pending reset is rebuilt only when its counter and both uptimes parse.
        val pendingReset = fields[4].toIntOrNull()?.let { carBeforeMah ->
            val carBeforeUptimeMs = fields[5].toLongOrNull() ?: return@let null
            val reportedUptimeMs = fields[6].toLongOrNull() ?: return@let null
            PendingReset(carBeforeMah, carBeforeUptimeMs, reportedUptimeMs, fields[7] == "true")
        }
        socState = AppSocState(
            fields[0].toIntOrNull() ?: 0,
            fields[1].toLongOrNull(),
            fields[2].toIntOrNull(),
            fields[3].toLongOrNull(),
            pendingReset,
            fields[9].takeIf { it.isNotEmpty() },
        )
        lastKernelEventTimestampS = fields[8].toDoubleOrNull()
    }
}
