/*
 * Drives the same Geraet paths as the tests, but against a reflector chosen by properties, and its
 * only output is the printed status lines.
 */
package org.syrenor.aisr

import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a user would, with Robolectric as the Android host (see README): not a test,
 * surefire's normal run leaves it out. Settings come from -D properties: server, port, callsign,
 * channel; it taps Connect, holds PTT for -Dtalk seconds (0: listens only), prints the status line
 * whenever it changes for -Dseconds, then taps Disconnect.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun wert(name: String, vorgabe: String) = System.getProperty(name) ?: vorgabe

    @Test fun start() {
        val g = Geraet(mapOf("server" to wert("server", "127.0.0.1"), "port" to wert("port", "41000"),
            "callsign" to wert("callsign", "N0CALL")))
        g.main.findViewById<EditText>(R.id.channel).setText(wert("channel", "0"))
        g.tippe(R.id.connect)
        val los = System.currentTimeMillis()
        // The talk time is in seconds and is converted to ms. 0 means PTT is never pressed.
        val sprechen = wert("talk", "0").toLong() * 1000
        val ende = los + wert("seconds", "20").toLong() * 1000
        if (sprechen > 0) g.ptt(true)
        var zeile = ""
        while (System.currentTimeMillis() < ende) {
            // Once the talk time has passed, the release is sent again on every later pass.
            if (sprechen > 0 && System.currentTimeMillis() - los >= sprechen) g.ptt(false)
            // Each pass waits up to 200 ms for a change, so the run can overshoot its end by that
            // much.
            g.warte(200) { g.status != zeile }
            if (g.status != zeile) { zeile = g.status; println("status: $zeile") }
        }
        g.tippe(R.id.disconnect)
        println("status: ${g.status}")
    }
}
