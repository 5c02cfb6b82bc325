/*
 * Powers off a rooted device once its shop is closed and no one has used it for a while. Creating
 * the singleton registers a half-hourly wake-up alarm from the shop's turn-off hour, and
 * setLastTap refreshes a shared timestamp. Each alarm delivery reaches AlarmReceiver, which checks
 * device type, shop closure and 20 minutes of inactivity, then shuts down on a worker thread:
 * charge-control hook, turn-off event, Ably close, pause, then reboot -p through the root shell.
 */
package com.lorrerio.restlibrary.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.event.Event

import java.util.Calendar

class HaltTimer private constructor(context: Context) {


    init{

        // The alarm is scheduled only with root access, no floating window and shop data loaded;
        // setLastTap below runs in every case.
        if (RootShell.isAvailable() && StatusManager.isFloatingWindows().value != true && StatusManager.getCurrentShopData().value!= null){

            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            val device_turn_off = StatusManager.getCurrentShopData().value!!.devices_turn_off_at!!
            Logger.info("calendar device_turn_off=$device_turn_off")

            // se l'orario è prima delle 12.00 lo spegnimento avviene il giorno dopo
            if( device_turn_off  <12)
                calendar.add(Calendar.DATE, 1); // aggiungiamo un giorno
            calendar.set(Calendar.HOUR_OF_DAY, device_turn_off)
            calendar.set(Calendar.MINUTE, 0)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE)

            Logger.info("calendar=$calendar")
            Logger.info("calendar=${calendar.get(Calendar.DATE)}")
            Logger.info("calendar=${calendar.get(Calendar.HOUR_OF_DAY)}")
            Logger.info("calendar=${calendar.get(Calendar.MINUTE)}")

            // The alarm repeats inexactly every 30 minutes, so after the turn-off hour the
            // receiver rechecks the shutdown conditions each half hour, and delivery times may
            // drift.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_HALF_HOUR , pendingIntent)
        }

        setLastTap()

    }

    fun setLastTap(){
        last_tap_inmillisecs= System.currentTimeMillis()
    }

    class AlarmReceiver : BroadcastReceiver() {

        private val TIME_OF_INACTIVITY = 20 * 60 * 1000L // 20 minuti in millisecondi


        override fun onReceive(context: Context, intent: Intent?) {

            val device_type = CurrentDevice.getInstance().device_type

            val data = StatusManager.getCurrentShopData().value
            if (data != null) {

                // lo spegnimento avviene solo a negozio chiuso
                when(device_type){
                    "smartphone" -> {
                        if( data.open_at.size <= 0 || data.isShopOpenedNow() )
                        {
                            return
                        }
                    }
                    "tablet" -> {
                        if (CurrentShop.Factory.getOpenAt(context) == null)
                            return

                        val shopOpenAt=CurrentShop.Factory.getOpenAt(context)

                        if( shopOpenAt == null || shopOpenAt.isEmpty() || data.isShopOpenedNow() )
                        {
                            return
                        }
                    }
                    else -> return
                }


                // Example: last tap at 22:10 and an alarm at 22:20 give 10 minutes, so nothing
                // happens; the next delivery, around 22:50, sees 40 minutes and powers off.
                if( System.currentTimeMillis() - last_tap_inmillisecs > TIME_OF_INACTIVITY  ){

                    // goAsync keeps the broadcast alive after onReceive returns; the finish call
                    // in the finally block releases it on every exit from the worker.
                    val pending = goAsync()

                    val worker = Thread {
                        try {
                            val release = ChargeControlReporter.prepareForShutdownHook
                            if (release != null) {
                                // The hook gets a 5000 ms budget; a false result stops the
                                // power-off before any event is posted.
                                val ok = release.invoke(5_000L)
                                if (!ok) {
                                    Logger.error("HaltTimer: charging resume failed or timed out, skipping poweroff")
                                    return@Thread
                                }
                            }

                            RestClient.getInstance().postEvent( Event(context, "turn", "off") )
                            AblyHandler.getInstance(context).close()

                            Thread.sleep(2_000)

                            if (RootShell.run("reboot -p") != 0) {
                                Logger.error("HaltTimer: poweroff command failed")
                            }
                        } catch (rue: RootShell.UnavailableException) {
                            Logger.error("HaltTimer: poweroff shell failed", rue)
                        } catch (ie: InterruptedException) {
                            Thread.currentThread().interrupt()
                            Logger.error("HaltTimer: poweroff interrupted", ie)
                        } finally {
                            pending.finish()
                        }
                    }
                    worker.name = "TabletPowerOff"
                    worker.start()

                }

            }

        }
    }


    companion object {

        /**
         * Kept in the companion so that each new AlarmReceiver instance sees taps recorded through
         * the singleton; because it starts at class load, process start counts as a tap.
         */
        private var last_tap_inmillisecs: Long= System.currentTimeMillis()
        private var instance: HaltTimer? = null

        fun getInstance(
            context: Context)
                : HaltTimer {
            // Only the first call's context is used; later calls return the existing instance
            // without rescheduling.
            if (instance == null) {
                instance = HaltTimer(context)
            }

            return instance!!
        }

    }

}
