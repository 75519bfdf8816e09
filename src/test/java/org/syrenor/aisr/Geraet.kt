/*
 * Test harness shared by FunkTest, ScreensTest and Start. einstellen writes preferences, Geraet
 * stands in for Android around MainActivity and ReflektorService, Gegenstelle plays the reflector
 * over loopback UDP, and Hoerer captures audio output. Robolectric records started service intents
 * without delivering them, so every intent waits until warte feeds it to onStartCommand while
 * idling the main looper. Tests must therefore go through warte or tippe before checking anything
 * the service does.
 */
package org.syrenor.aisr

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioTrack
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sin

/** Stores settings as the two screens do. */
fun einstellen(werte: Map<String, Any>): SharedPreferences {
    val p = RuntimeEnvironment.getApplication().getSharedPreferences("aisr", Context.MODE_PRIVATE)
    val e = p.edit()
    werte.forEach { (k, v) ->
        when (v) { is Int -> e.putInt(k, v); is Boolean -> e.putBoolean(k, v); else -> e.putString(k, "$v") }
    }
    // commit writes synchronously, so an activity built right after reads the new values.
    e.commit()
    return p
}

/**
 * Android's part, played for the tests and for Start: launches MainActivity from the launcher
 * intent, grants the permission prompt, creates the real ReflektorService, registers its binder
 * for bindService and hands it the intents the app starts. The microphone gives a 440 Hz tone in
 * real time.
 */
class Geraet(einstellungen: Map<String, Any> = emptyMap(), mikrofon: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The service is created before the activity, so the screen's bindService can be answered with
     * its binder.
     */
    val svc: ReflektorService = Robolectric.buildService(ReflektorService::class.java).create().get()
    val ctl: ActivityController<MainActivity>
    val main get() = ctl.get()

    init {
        einstellen(einstellungen)
        // Any bind to ReflektorService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ReflektorService::class.java), svc.onBind(null))
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // At 8000 samples per second, n samples last n/8 ms. For example, 160 samples
                // sleep 20 ms, so the microphone delivers in real time.
                Thread.sleep(n / 8L)
                for (i in 0 until n) a[off + i] = (sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort()
                return n
            }
        })
        // Starting from the launcher intent also checks that the manifest marks MainActivity as
        // the launcher.
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        ctl = Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<MainActivity>, start)
            .setup()
        // The permission is granted only after setup, so a prompt made during creation still sees
        // it missing. ScreensTest passes false to keep it denied.
        if (mikrofon) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        warte { true }
    }

    val status get() = main.findViewById<TextView>(R.id.status).text.toString()

    /** Runs the main looper and hands the started intents to the service until bis() holds. */
    fun warte(ms: Long = 5000, bis: () -> Boolean): Boolean {
        val ende = System.currentTimeMillis() + ms
        while (true) {
            // All queued service intents are drained before each idle, and the inner loop breaks
            // when none are left.
            while (true) svc.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
            if (bis()) return true
            // The deadline is checked after bis, so even a short wait evaluates bis at least once.
            if (System.currentTimeMillis() > ende) return false
            Thread.sleep(20)
        }
    }

    fun tippe(id: Int) { main.findViewById<android.view.View>(id).performClick(); warte { true } }

    /**
     * Touch down and up are sent instead of a click because PTT transmits only while held.
     */
    fun ptt(an: Boolean) {
        main.findViewById<android.view.View>(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0,
            if (an) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, 0f, 0f, 0))
    }
}

/** Test reflector: a socket on 127.0.0.1 that reads the client's packets and sends it voice. */
class Gegenstelle : AutoCloseable {
    /**
     * Port 0 picks a free port. The timeout makes empfang fail instead of hanging when the app
     * sends nothing.
     */
    val sock = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    val port get() = sock.localPort
    /**
     * The client's address is learned from packets received, so sende needs at least one empfang
     * first.
     */
    private var client: SocketAddress? = null

    /** The next packet of this type (1 voice, 2 beacon). */
    fun empfang(typ: Int): ByteBuffer {
        while (true) {
            val dp = DatagramPacket(ByteArray(2048), 2048)
            sock.receive(dp)
            client = dp.socketAddress
            // Packets of other types are dropped silently, so tests can wait for one type while
            // the other keeps arriving.
            if (dp.data[5].toInt() == typ) return ByteBuffer.wrap(dp.data, 0, dp.length)
        }
    }

    fun sende(codec: Int, flags: Int, nutz: ByteArray, rl: Int = 0) {
        // The header is "AISR", eight single bytes with channel 7 at index 6, codec at 7, flags at
        // 8 and rl at 11, then an int at offset 12, a short, the callsign NUL-padded to 9 bytes at
        // 18..26, and one more byte.
        val b = ByteBuffer.allocate(Reflektor.KOPF + nutz.size).put("AISR".toByteArray())
            .put(byteArrayOf(1, 1, 7, codec.toByte(), flags.toByte(), 3, 8, rl.toByte()))
            .putInt(42).putShort(0).put("DL2XYZ\u0000\u0000\u0000".toByteArray()).put(2).put(nutz)
        sock.send(DatagramPacket(b.array(), b.capacity(), client))
    }

    override fun close() = sock.close()
}

/** Records what the app writes to its audio tracks: 16-bit samples and bytes. */
@Implements(AudioTrack::class)
class Hoerer : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(a: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        // The range is copied because the caller may reuse its buffer after the write returns.
        geschrieben.add(track to a.copyOfRange(off, off + n)); return n
    }

    @Implementation
    override fun native_write_byte(a: ByteArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        geschrieben.add(track to a.copyOfRange(off, off + n)); return n
    }

    /**
     * One static queue is shared by every track and test, so tests clear it before relying on its
     * contents.
     */
    companion object { val geschrieben = LinkedBlockingQueue<Pair<AudioTrack, Any>>() }
}
