/*
 * Settings screen that loads the server, port, callsign, codec and roger-beep values from the
 * "aisr" preferences into its widgets. Codec and beep changes are written back as soon as they are
 * made. The three text fields are saved only in onPause. The codec is limited to Opus (2) or PCM
 * (0), and is forced to PCM whenever Codecs.verfuegbar is false.
 */
package org.syrenor.aisr

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Zweite Seite: Verbindungsdaten, Codec, Roger-Piep.
class EinstellungenActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var server: EditText
    private lateinit var port: EditText
    private lateinit var callsign: EditText
    private lateinit var codecBtn: Button
    private lateinit var cbPiep: CheckBox
    private lateinit var sbPiep: SeekBar
    private lateinit var piepHzBtn: Button

    // 0 = PCM, 1 = Codec2, 2 = Opus
    private var codec = 2
    private var piepAn = Piep.AN
    private var piepLaut = Piep.LAUT
    private var piepHz = Piep.HZ

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_einstellungen)
        prefs = getSharedPreferences("aisr", MODE_PRIVATE)
        server = findViewById(R.id.server); port = findViewById(R.id.port)
        callsign = findViewById(R.id.callsign)
        codecBtn = findViewById(R.id.codecBtn); cbPiep = findViewById(R.id.piep)
        sbPiep = findViewById(R.id.piepLaut); piepHzBtn = findViewById(R.id.piepHz)

        prefs.getString("server", null)?.let { server.setText(it) }
        prefs.getString("port", null)?.let { port.setText(it) }
        prefs.getString("callsign", null)?.let { callsign.setText(it) }

        // A stored 1 is first turned into 2, and a missing library then overrides either value.
        // For example, a stored 1 without the library ends up as 0. The corrected value is only
        // written back when the button is pressed.
        codec = prefs.getInt("codec", 2)
        // Codec2 wird nur dekodiert, zum Senden auf Opus umstellen
        if (codec == 1) codec = 2
        if (!Codecs.verfuegbar) codec = 0
        codecBtn.text = "Codec: ${codecName(codec)}"
        codecBtn.setOnClickListener {
            // Toggles 2 to 0 and 0 to 2, but stays at 0 while the native library is not loaded.
            codec = if (!Codecs.verfuegbar) 0
                    else if (codec == 2) 0 else 2
            codecBtn.text = "Codec: ${codecName(codec)}"
            prefs.edit().putInt("codec", codec).apply()
        }

        piepAn = prefs.getBoolean("roger_piep", Piep.AN)
        piepLaut = prefs.getInt("roger_laut", Piep.LAUT)
        piepHz = prefs.getInt("roger_hz", Piep.HZ)
        cbPiep.isChecked = piepAn; sbPiep.progress = piepLaut
        piepHzBtn.text = "Tone: $piepHz Hz"

        cbPiep.setOnCheckedChangeListener { _, an -> piepAn = an; piepMerken() }
        sbPiep.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This fires on every step of a drag, and each call rewrites all three beep keys.
            override fun onProgressChanged(sb: SeekBar, wert: Int, vomNutzer: Boolean) { piepLaut = wert; piepMerken() }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        piepHzBtn.setOnClickListener {
            val i = Piep.HZ_STUFEN.indexOf(piepHz)
            // Advances to the next entry in HZ_STUFEN and wraps to the first after the last. A
            // frequency not in the list (indexOf returns -1) restarts at index 0.
            piepHz = Piep.HZ_STUFEN[(if (i < 0) 0 else i + 1) % Piep.HZ_STUFEN.size]
            piepHzBtn.text = "Tone: $piepHz Hz"; piepMerken()
        }
        findViewById<TextView>(R.id.info).text = "AI-SDR Android v1.4.1" +
            (if (Codecs.verfuegbar) "  ·  send pcm / opus  ·  decodes codec2" else "  ·  pcm only")
        findViewById<Button>(R.id.zurueck).setOnClickListener { finish() }
    }

    override fun onPause() {
        // Saving here persists the text fields however the screen is left, including the back
        // button and not only zurueck. The callsign is trimmed and uppercased before it is stored.
        super.onPause()
        prefs.edit()
            .putString("server", server.text.toString().trim())
            .putString("port", port.text.toString().trim())
            .putString("callsign", callsign.text.toString().trim().uppercase())
            .apply()
    }

    /**
     * Writes all three beep settings in one edit so the stored values always change together.
     */
    private fun piepMerken() {
        prefs.edit().putBoolean("roger_piep", piepAn)
            .putInt("roger_laut", piepLaut).putInt("roger_hz", piepHz).apply()
    }

    private fun codecName(c: Int) = when (c) {
        1 -> "Codec2"; 2 -> "Opus"; else -> "PCM"
    }
}
