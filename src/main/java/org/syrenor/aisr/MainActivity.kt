/*
 * Lets the user start, stop and talk over a reflector connection whose networking runs in
 * ReflektorService, and adjust its audio settings. verbinden reads server, callsign, port, codec
 * and beep settings from the "aisr" preferences and passes them to the service in a CONNECT
 * intent. The activity binds in onStart and unbinds in onStop; the status and PTT callbacks are
 * attached only while bound, so the service keeps running without the UI. Whether the PTT button
 * is enabled serves as the connected flag, which also gates the headset key.
 */
package org.syrenor.aisr

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    companion object {
        const val VERSION = "1.4.1"
    }

    internal lateinit var status: TextView
    private lateinit var channel: EditText
    private lateinit var connect: Button
    private lateinit var disconnect: Button
    internal lateinit var ptt: Button
    private lateinit var spk: Button
    private lateinit var prefs: SharedPreferences
    /**
     * True routes audio to the speaker and false to the earpiece; it is saved under "speaker" and
     * copied to the service when one is bound.
     */
    private var lautsprecher = true
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; every use goes through
     * ?., so actions taken before binding completes are dropped.
     */
    private var svc: ReflektorService? = null

    // Der Service läuft unabhängig von der App im Vordergrund.
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            // The binder is expected to be a ReflektorService.Bind, and the service reference is
            // taken from it.
            svc = (b as ReflektorService.Bind).svc
            // Callbacks are posted with runOnUiThread so view updates run on the main thread,
            // whichever thread the service calls them from.
            svc?.statusListener = { s -> runOnUiThread { status.text = s } }
            svc?.pttListener = { an -> runOnUiThread {
                ptt.text = if (an) "● ON AIR" else "HOLD TO TALK"
            } }
            // Restores button states from the service's real connection state, for example after
            // returning to the app while the service stayed connected.
            runOnUiThread { syncUi() }
        }
        override fun onServiceDisconnected(n: ComponentName?) { svc = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        channel = findViewById(R.id.channel)
        status = findViewById(R.id.status)
        connect = findViewById(R.id.connect)
        disconnect = findViewById(R.id.disconnect)
        ptt = findViewById(R.id.ptt)
        spk = findViewById(R.id.spk)
        prefs = getSharedPreferences("aisr", MODE_PRIVATE)
        // The saved channel is restored only if one was stored; otherwise the layout's value
        // stays.
        prefs.getString("channel", null)?.let { channel.setText(it) }
        lautsprecher = prefs.getBoolean("speaker", true)
        spk.text = if (lautsprecher) "Sound: Speaker" else "Sound: Earpiece"
        rechteAnfragen()

        findViewById<Button>(R.id.menueBtn).setOnClickListener {
            startActivity(Intent(this, EinstellungenActivity::class.java))
        }
        connect.setOnClickListener { verbinden() }
        disconnect.setOnClickListener { trennen() }

        // Push-to-Talk: an Service durchreichen — gilt nur, solange der Knopf gedrückt ist
        ptt.setOnTouchListener { _, e ->
            when (e.action) {
                // Returning true on ACTION_DOWN consumes the gesture so the later UP or CANCEL is
                // delivered and transmission is always released, even when the touch is cancelled.
                MotionEvent.ACTION_DOWN -> { svc?.ptt(true); ptt.text = "● ON AIR"; true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    { svc?.ptt(false); ptt.text = "HOLD TO TALK"; true }
                else -> false
            }
        }
        spk.setOnClickListener {
            lautsprecher = !lautsprecher
            svc?.lautsprecher = lautsprecher
            spk.text = if (lautsprecher) "Sound: Speaker" else "Sound: Earpiece"
            prefs.edit().putBoolean("speaker", lautsprecher).apply()
        }
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, ReflektorService::class.java), conn, BIND_AUTO_CREATE)
    }

    /**
     * Runs on every return from EinstellungenActivity so changed beep settings apply at once; if
     * the service is not bound yet, nothing is applied here.
     */
    override fun onResume() {
        super.onResume()
        // ROGER-Piep live an neue Einstellungen anpassen
        svc?.setPiep(prefs.getBoolean("roger_piep", Piep.AN), prefs.getInt("roger_laut", Piep.LAUT),
            prefs.getInt("roger_hz", Piep.HZ))
    }

    // PTT-Taste am Headset (Keycode 276)
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.keyCode == 276) {
            if (ptt.isEnabled) {                       // nur wenn verbunden
                // repeatCount == 0 ignores the auto-repeated key-downs sent while the key is held,
                // so pttTaste(true) fires once per press.
                if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) svc?.pttTaste(true)
                if (e.action == KeyEvent.ACTION_UP) svc?.pttTaste(false)
            }
            return true                                // Event nicht zum System weiterreichen
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onStop() {
        super.onStop()
        // The trimmed channel text is saved even if it was never used to connect.
        prefs.edit().putString("channel", channel.text.toString().trim()).apply()
        // App in den Hintergrund: UI-Callbacks lösen, der Service verbindet aber weiter.
        svc?.statusListener = null
        svc?.pttListener = null
        // Any exception thrown by unbinding is swallowed.
        try { unbindService(conn) } catch (_: Exception) {}
        svc = null
    }

    private fun syncUi() {
        // False when no service is bound.
        val v = svc?.verbunden == true
        connect.isEnabled = !v
        disconnect.isEnabled = v
        ptt.isEnabled = v
        // The status text is replaced only when connected, using the service's last status or
        // "connected" if it has none.
        if (v) status.text = svc?.letzterStatus ?: "connected"
    }

    private fun rechteAnfragen() {
        val brauchen = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) brauchen.add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is only requested on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) brauchen.add(Manifest.permission.POST_NOTIFICATIONS)
        if (brauchen.isNotEmpty())
            ActivityCompat.requestPermissions(this, brauchen.toTypedArray(), 1)
    }

    // Akku-Optimierung für die App abschalten lassen
    private fun akkuFreistellen() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The system dialog opens only if the app is not already exempt; any exception, such
            // as no activity handling the intent, is ignored.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            }
        } catch (_: Exception) {}
    }

    private fun verbinden() {
        val server = (prefs.getString("server", "") ?: "").trim()
        val ruf = (prefs.getString("callsign", "") ?: "").trim().uppercase()
        // A missing or non-numeric port falls back to 41000, e.g. "abc" gives 41000.
        val p = prefs.getString("port", "")?.toIntOrNull() ?: 41000
        if (ruf.isEmpty() || server.isEmpty()) {
            // The callsign is checked first, so with both empty the message names the callsign.
            status.text = if (ruf.isEmpty()) "no callsign — see settings" else "no reflector — see settings"
            startActivity(Intent(this, EinstellungenActivity::class.java)); return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            status.text = "microphone permission needed"; rechteAnfragen(); return
        }
        // An empty or non-numeric channel becomes 0.
        val kanal = channel.text.toString().toIntOrNull() ?: 0
        prefs.edit().putString("channel", channel.text.toString().trim()).apply()

        // Verbindungsmanagement dem Foreground-Service übergeben
        val i = Intent(this, ReflektorService::class.java).setAction("org.syrenor.aisr.CONNECT")
            .putExtra("server", server).putExtra("port", p).putExtra("ruf", ruf)
            .putExtra("kanal", kanal).putExtra("version", VERSION)
            .putExtra("codec", prefs.getInt("codec", 2).let { if (it == 1) 2 else it })
            .putExtra("speaker", lautsprecher)
            .putExtra("piep", prefs.getBoolean("roger_piep", Piep.AN))
            .putExtra("piepLaut", prefs.getInt("roger_laut", Piep.LAUT))
            .putExtra("piepHz", prefs.getInt("roger_hz", Piep.HZ))
        // The intent sends the stored codec with 1 mapped to 2 (1 gives 2, 3 stays 3, default 2).
        // It is started as a foreground service so it can keep the connection while the app is in
        // the background.
        ContextCompat.startForegroundService(this, i)
        // Binds here as well, so the callbacks attach once the service exists.
        bindService(Intent(this, ReflektorService::class.java), conn, BIND_AUTO_CREATE)
        akkuFreistellen()
        // The UI shows the connected state before the service confirms it; syncUi and the status
        // callback correct it later.
        connect.isEnabled = false
        disconnect.isEnabled = true
        ptt.isEnabled = true
        status.text = "connecting…"
    }

    private fun trennen() {
        // With a bound service it disconnects directly; when svc is null, a DISCONNECT intent is
        // sent instead.
        svc?.trenne() ?: startService(
            Intent(this, ReflektorService::class.java).setAction("org.syrenor.aisr.DISCONNECT"))
        connect.isEnabled = true
        disconnect.isEnabled = false
        ptt.isEnabled = false
        ptt.text = "HOLD TO TALK"
        status.text = "disconnected"
    }
}
