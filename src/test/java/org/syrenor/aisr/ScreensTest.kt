/*
 * Checks MainActivity and EinstellungenActivity against the stored preferences. Values written by
 * einstellen must appear on screen, and edits must be written back, some on pause and some at
 * once. No reflector is involved, and Geraet is used only where the main screen is needed.
 * Codecs.verfuegbar is a global switch, so the fallback test restores it in finally to keep later
 * tests from seeing the library as missing.
 */
package org.syrenor.aisr

import android.Manifest
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 1, 2, 9-12: the main screen and the settings screen.
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test fun mainScreenRestoresChannelAndSpeakerAndAsksForPermissions() {
        // The microphone stays denied so that the screen's permission request remains observable.
        val g = Geraet(mapOf("channel" to "12", "speaker" to false), mikrofon = false)
        assertEquals("12", g.main.findViewById<EditText>(R.id.channel).text.toString())
        assertEquals("Sound: Earpiece", g.main.findViewById<Button>(R.id.spk).text)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(g.main).lastRequestedPermission.requestedPermissions.toList())
        g.tippe(R.id.menueBtn)
        assertEquals(EinstellungenActivity::class.java.name,
            shadowOf(g.app).nextStartedActivity.component!!.className)
    }

    @Test fun settingsRestoreAndSaveConnectionOnLeaving() {
        val p = einstellen(mapOf("server" to "ref.example", "port" to "41001", "callsign" to "DL1ABC"))
        val ctl = Robolectric.buildActivity(EinstellungenActivity::class.java)
        val s = ctl.setup().get()
        assertEquals("ref.example", s.findViewById<EditText>(R.id.server).text.toString())
        assertEquals("41001", s.findViewById<EditText>(R.id.port).text.toString())
        // Surrounding spaces and lower case are entered here, and the saved values must come back
        // trimmed and, for the callsign, uppercased.
        s.findViewById<EditText>(R.id.callsign).setText("  dk2xy ")
        s.findViewById<EditText>(R.id.server).setText(" 127.0.0.1 ")
        // The edits must have reached preferences by the time the screen pauses.
        ctl.pause()
        assertEquals("DK2XY", p.getString("callsign", null))
        assertEquals("127.0.0.1", p.getString("server", null))
        s.findViewById<Button>(R.id.zurueck).performClick()
        assertTrue(s.isFinishing)
    }

    @Test fun codecButtonTogglesOpusAndPcmAndFallsBackWithoutTheLibrary() {
        val p = einstellen(mapOf("codec" to 1))
        var s = Robolectric.buildActivity(EinstellungenActivity::class.java).setup().get()
        assertEquals("Codec: Opus", s.findViewById<Button>(R.id.codecBtn).text)
        assertTrue(s.findViewById<TextView>(R.id.info).text.contains("send pcm / opus"))
        // The button toggles between 0, shown as PCM, and 2, shown as Opus. Starting from a stored
        // 1, the first click saves 0.
        s.findViewById<Button>(R.id.codecBtn).performClick()
        assertEquals("Codec: PCM", s.findViewById<Button>(R.id.codecBtn).text)
        assertEquals(0, p.getInt("codec", -1))
        s.findViewById<Button>(R.id.codecBtn).performClick()
        assertEquals(2, p.getInt("codec", -1))

        Codecs.verfuegbar = false
        try {
            // The screen is rebuilt with the library marked missing, so it must show PCM and keep
            // storing 0.
            s = Robolectric.buildActivity(EinstellungenActivity::class.java).setup().get()
            assertEquals("Codec: PCM", s.findViewById<Button>(R.id.codecBtn).text)
            assertTrue(s.findViewById<TextView>(R.id.info).text.endsWith("pcm only"))
            s.findViewById<Button>(R.id.codecBtn).performClick()
            assertEquals(0, p.getInt("codec", -1))
        } finally { Codecs.verfuegbar = true }
    }

    @Test fun rogerBeepSwitchVolumeAndToneAreSavedAtOnce() {
        val p = einstellen(mapOf("roger_hz" to 1200))
        val s = Robolectric.buildActivity(EinstellungenActivity::class.java).setup().get()
        s.findViewById<CheckBox>(R.id.piep).performClick()
        assertEquals(false, p.getBoolean("roger_piep", true))
        // Moving the slider saves the value immediately, with no pause needed.
        s.findViewById<SeekBar>(R.id.piepLaut).progress = 75
        assertEquals(75, p.getInt("roger_laut", 0))
        val ton = s.findViewById<Button>(R.id.piepHz)
        assertEquals("Tone: 1200 Hz", ton.text)
        ton.performClick(); assertEquals(1500, p.getInt("roger_hz", 0))
        // The levels wrap around: 1200 goes to 1500, and the next click goes back to the first
        // level, shown as 600 Hz.
        ton.performClick(); assertEquals(Piep.HZ_STUFEN[0], p.getInt("roger_hz", 0))
        assertEquals("Tone: 600 Hz", ton.text)
    }

    @Test fun aToneOutsideTheLevelsRestartsAtTheFirst() {
        val p = einstellen(mapOf("roger_hz" to 950))
        Robolectric.buildActivity(EinstellungenActivity::class.java).setup().get()
            .findViewById<Button>(R.id.piepHz).performClick()
        // 950 is not one of the levels, so the first click lands on the first level, 600.
        assertEquals(600, p.getInt("roger_hz", 0))
    }
}
