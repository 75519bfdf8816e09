/*
 * Keeps one Reflektor engine running inside a foreground service, which CONNECT and DISCONNECT
 * intents start and stop and which a bound screen drives through Bind. Building, stopping and
 * push-to-talk all run on one single-thread executor, so they happen in the order requested and a
 * stop never overlaps a start. The fields the screen reads back are volatile because callbacks and
 * the executor may write them off the UI thread.
 */
package org.syrenor.aisr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors

// Vordergrund-Dienst: haelt die Reflektor-Verbindung, auch wenn die App im Hintergrund ist.
class ReflektorService : Service() {
    /**
     * Handing out the service itself lets a bound screen call ptt and trenne and read the status
     * fields directly.
     */
    inner class Bind : Binder() { val svc get() = this@ReflektorService }

    private val bind = Bind()
    // Netz und Engine nur in diesem einen Faden, in der Reihenfolge der Aufrufe
    private val arbeit = Executors.newSingleThreadExecutor()
    @Volatile private var reflektor: Reflektor? = null
    @Volatile var verbunden = false
    @Volatile var letzterStatus: String? = null
    @Volatile var statusListener: ((String) -> Unit)? = null
    @Volatile var pttListener: ((Boolean) -> Unit)? = null
    /**
     * The setter reroutes a running engine at once, on the calling thread rather than through
     * arbeit.
     */
    @Volatile var lautsprecher = true
        set(an) { field = an; reflektor?.setLautsprecher(an) }

    override fun onBind(i: Intent?): IBinder = bind

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when (i?.action) {
            "org.syrenor.aisr.CONNECT" -> verbinden(i)
            "org.syrenor.aisr.DISCONNECT" -> trenne()
        }
        // If the system kills the process, the service is not restarted until a new CONNECT
        // arrives.
        return START_NOT_STICKY
    }

    private fun verbinden(i: Intent) {
        vordergrund()
        verbunden = true
        lautsprecher = i.getBooleanExtra("speaker", true)
        arbeit.execute {
            // A CONNECT while already connected replaces the engine, and the old one is stopped
            // first on the same thread.
            reflektor?.stop()
            val r = Reflektor(i.getStringExtra("server") ?: "", i.getIntExtra("port", 41000),
                i.getStringExtra("ruf") ?: "", i.getIntExtra("kanal", 0),
                i.getStringExtra("version") ?: MainActivity.VERSION, i.getIntExtra("codec", 2),
                i.getBooleanExtra("piep", Piep.AN), i.getIntExtra("piepLaut", Piep.LAUT),
                i.getIntExtra("piepHz", Piep.HZ)) { s -> letzterStatus = s; statusListener?.invoke(s) }
            r.setLautsprecher(lautsprecher)
            r.start()
            // This is assigned only after start, so a ptt queued behind this task finds the
            // running engine.
            reflektor = r
        }
    }

    private fun vordergrund() {
        val b = if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("aisr", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "aisr")
        } else Notification.Builder(this)
        startForeground(1, b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name)).setContentText("connected")
            .setOngoing(true).build())
    }

    fun setPiep(an: Boolean, laut: Int, hz: Int) { reflektor?.setPiep(an, laut, hz) }

    fun ptt(an: Boolean) { arbeit.execute { reflektor?.ptt(an) } }

    /** Headset key: transmits like the button and tells the screen, so its button follows. */
    fun pttTaste(an: Boolean) { ptt(an); pttListener?.invoke(an) }

    fun trenne() {
        verbunden = false
        letzterStatus = null
        // The stop is queued behind any pending connect or ptt, so an engine still being built is
        // stopped once it exists.
        arbeit.execute { reflektor?.stop(); reflektor = null }
        stopForeground(true)
        stopSelf()
    }

    /**
     * shutdown still lets queued tasks finish, such as a pending stop.
     */
    override fun onDestroy() { arbeit.shutdown(); super.onDestroy() }
}
