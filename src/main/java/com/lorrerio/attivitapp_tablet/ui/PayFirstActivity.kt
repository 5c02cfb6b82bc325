/*
 * Runs the pay-first screen for the active PayFirstFlow entry, where the customer must collect
 * before a countdown runs out or the coins are lost. onCreate reads the flow and starts two
 * timers: a Handler callback that calls lose() at the deadline, and a Choreographer frame loop
 * that feeds the remaining fraction and the urgent flag into Compose state. collect() and lose()
 * each act only once, cancel the deadline, set the exit state the page animates, and post the
 * matching exit runnable. onDestroy removes every posted callback.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Choreographer
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.observe

/**
 * La pagina pay-first.
 *
 * Il cliente sceglie tra 'Ritira' e 'Perdi' mentre il countdown scorre sulla
 * barra; quando il tempo si esaurisce si perde. La scelta mostra l'uscita
 * sulla stessa pagina e solo dopo chiude l'attivita.
 */
class PayFirstActivity : BaseActivity() {

    private var pending: PayFirstFlow.Active? = null
    /**
     * Clock time at which counting begins. It can be in the future while the entry animation
     * plays, and leftMillis treats elapsed time as zero until then.
     */
    private var countdownStart = 0L
    private var totalMillis = 0L
    private var remaining by mutableFloatStateOf(1f)
    private var urgent by mutableStateOf(false)
    /**
     * Plain field that guards collect, lose, scheduleCountdown and the frame loop, so only the
     * first decision has any effect.
     */
    private var decided = false
    private var exit by mutableStateOf(PayFirstExit.NONE)
    /**
     * False when the system animator scale is zero or the activity is being recreated. It selects
     * the shorter exit delays.
     */
    private var animated = true

    /**
     * Utente segnaposto creato in onCreate quando non c'e' un utente corrente.
     * Viene rilasciato all'uscita da 'Perdi' se e' ancora quello corrente e
     * non ha un nome.
     */
    private var placeholderUser: CurrentUser? = null

    /**
     * Aggiorna a ogni frame la barra del countdown e lo stato urgente, finche'
     * non c'e' una decisione o l'attivita non sta chiudendo.
     */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (decided || isFinishing) return
            val left = leftMillis()
            // With totalMillis 10000 and 2500 left, remaining is 0.25 and urgent is true. A zero
            // total gives 0 and avoids dividing by zero.
            remaining = if (totalMillis > 0) (left.toFloat() / totalMillis).coerceIn(0f, 1f) else 0f
            // Negli ultimi tre secondi il countdown diventa urgente.
            urgent = left <= 3_000L
            // Re-posts itself each frame. The early return does not re-post, so the loop stops
            // after a decision.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** Quanto resta del countdown, calcolato dall'orologio di PayFirstFlow. */
    private fun leftMillis(): Long =
        (totalMillis - (PayFirstFlow.clock() - countdownStart).coerceAtLeast(0L))

    private val goodbyeEnd = Runnable {
        // Uscita da 'Perdi': chiude il flusso senza cliente.
        PayFirstFlow.endWithoutCustomer(this)
        releasePlaceholderUser()
        finish()
    }

    /**
     * CLEAR_TOP brings an existing QR entry activity to the top instead of stacking a new one.
     */
    private val collectEnd = Runnable {
        // Uscita da 'Ritira': si torna all'ingresso QR.
        startActivity(qrEntryIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private val countdownEnd = Runnable { lose() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val active = PayFirstFlow.current
        // With no active flow nothing is set up. onDestroy's removals then have nothing to remove.
        if (active == null) {
            finish()
            return
        }
        pending = active
        PayFirstFlow.screenOpened(active.pendingId)

        // Senza utente corrente ne crea uno segnaposto con il nome vuoto.
        if (savedInstanceState == null && CurrentUser.instance == null) {
            // Passes a new user with an empty first name to CurrentUser.copy, then keeps whatever
            // CurrentUser.instance holds so it can later be compared by identity.
            CurrentUser().apply { first_name = "" }.also(CurrentUser::copy)
            placeholderUser = CurrentUser.instance
        }

        // Entry animations play only on first creation, never after recreation.
        animated = animationsEnabled() && savedInstanceState == null
        // A countdown of 15 seconds gives 15000 ms.
        totalMillis = active.countdownSeconds * 1_000L
        // Sfondo impostato subito, gia' dal primo frame.
        window.setBackgroundDrawable(ColorDrawable(PayFirstBackdrop.toArgb()))
        val level = payFirstLevel(
            active.amount,
            StatusManager.currentShopData.value?.coins_animation_conditions,
        )

        setContent {
            LorrerioTheme {
                PayFirstPage(
                    coins = active.coins,
                    welcomeCoins = active.welcomeCoins,
                    level = level,
                    remaining = { remaining },
                    urgent = urgent,
                    exit = exit,
                    animated = animated,
                    onCollect = { collect() },
                    onLose = { lose() },
                    onEntryStarted = {
                        // Il countdown riparte dopo l'ingresso animato.
                        val at = PayFirstFlow.clock() + 2_060L
                        scheduleCountdown(at)
                    },
                )
            }
        }
        // Con le animazioni il countdown parte dopo l'ingresso.
        scheduleCountdown(PayFirstFlow.clock() + if (animated) 2_060L else 0L)
        // Starts the per-frame loop that drives the bar.
        Choreographer.getInstance().postFrameCallback(frame)
        // Se il tablet non e' piu' associato si perde.
        StatusManager.isPaired().observe(this) { paired -> if (!paired) lose() }
    }

    private fun scheduleCountdown(start: Long) {
        // After a decision the countdown is never rescheduled.
        if (decided) return
        countdownStart = start
        mHandler.removeCallbacks(countdownEnd)
        // The delay is the time left plus the wait until start. With start at now+2060 and total
        // 10000, the delay is 12060 ms. Removing the old callback first keeps a reschedule from
        // firing lose twice.
        mHandler.postDelayed(countdownEnd, leftMillis() + (start - PayFirstFlow.clock()).coerceAtLeast(0L))
    }

    private fun collect() {
        if (decided) return
        // Set before anything else, so a second tap or a late expiry is ignored.
        decided = true
        // La decisione e' presa: via il countdown.
        mHandler.removeCallbacks(countdownEnd)
        exit = PayFirstExit.COLLECT
        // 620 ms lets the collect exit animation play before leaving.
        mHandler.postDelayed(collectEnd, if (animated) 620L else 0L)
    }

    private fun lose() {
        if (decided) return
        decided = true
        mHandler.removeCallbacks(countdownEnd)
        exit = PayFirstExit.LOSE
        // The goodbye stays visible for 2460 ms when animated, or GOODBYE_MILLIS otherwise.
        mHandler.postDelayed(goodbyeEnd, if (animated) 2_460L else GOODBYE_MILLIS)
    }

    /**
     * Rimuove l'utente segnaposto se e' ancora quello corrente e il suo nome
     * e' rimasto vuoto.
     */
    private fun releasePlaceholderUser() {
        val placeholder = placeholderUser ?: return
        placeholderUser = null
        // Another user may have replaced the placeholder; in that case it is left alone.
        if (CurrentUser.instance !== placeholder) return
        // A name filled in meanwhile means the user is real and must be kept.
        if (!placeholder.first_name.isNullOrEmpty()) return
        CurrentUser.setNull()
    }

    override fun onDestroy() {
        // Removing pending runnables keeps finish, startActivity or lose from running after
        // destruction.
        mHandler.removeCallbacks(countdownEnd)
        mHandler.removeCallbacks(goodbyeEnd)
        mHandler.removeCallbacks(collectEnd)
        Choreographer.getInstance().removeFrameCallback(frame)
        super.onDestroy()
        Logger.info("PayFirstActivity destroyed")
    }

    private fun animationsEnabled(): Boolean {
        val scale = Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
        // A scale of zero means the system has animations switched off.
        return scale > 0f
    }

    companion object {
        /** Durata dell'uscita dopo 'Perdi' quando le animazioni sono spente. */
        const val GOODBYE_MILLIS = 1_500L
    }
}
