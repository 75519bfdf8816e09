/*
 * Drives the real ReflektorService and Reflektor through the main screen against a loopback
 * Gegenstelle, reading the UDP packets the app sends and feeding it voice packets to check
 * playback and status text. Each test connects through verbinde, which builds a Geraet, taps
 * Connect and waits for the beacon and a ready status. aus then disconnects and closes the socket.
 * Audio output is observed through Hoerer's shared static queue, which verbinde empties after
 * connecting so that earlier writes cannot leak into an assertion.
 */
package org.syrenor.aisr

import android.Manifest
import android.media.AudioAttributes
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

// Jobs 3-8 and 13-15: the main screen drives ReflektorService and its Reflektor engine, which
// talks UDP to a reflector played by Gegenstelle.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Hoerer::class])
class FunkTest {
    private val platz = Gegenstelle()
    private lateinit var g: Geraet

    /**
     * A disconnect happens only if the test built a Geraet, while the socket is always closed.
     */
    @After fun aus() { if (::g.isInitialized) g.svc.trenne(); platz.close() }

    /**
     * vorher runs once the screen exists but before Connect, so a test can act on a
     * connected-but-idle app.
     */
    private fun verbinde(codec: Int = 0, piep: Boolean = true, vorher: () -> Unit = {}): ByteBuffer {
        g = Geraet(mapOf("server" to "127.0.0.1", "port" to "${platz.port}", "callsign" to "dl1abc",
            "channel" to "7", "codec" to codec, "roger_piep" to piep))
        vorher()
        g.tippe(R.id.connect)
        // Every packet carries its type in byte 5, and 2 marks a beacon. A missing beacon fails
        // after the socket's 5 s timeout.
        val bake = platz.empfang(2)
        assertTrue(g.warte { g.status.startsWith("ready") })
        Hoerer.geschrieben.clear()
        return bake
    }

    /**
     * Text fields are NUL-padded to a fixed width, and bis is exclusive. For example, 18..27 reads
     * 9 bytes, and "DL1ABC" comes back without its three trailing zeros.
     */
    private fun text(b: ByteBuffer, von: Int, bis: Int) = String(b.array(), von, bis - von).trimEnd('\u0000')

    /** What the app writes to its audio tracks, each write within ms of the one before. */
    private fun gehoert(ms: Long = 1000) = generateSequence { Hoerer.geschrieben.poll(ms, java.util.concurrent.TimeUnit.MILLISECONDS) }

    @Test fun connectSendsTheBeaconAndShowsReady() {
        val bake = verbinde(codec = 2)
        assertEquals(2, bake.get(5).toInt())
        assertEquals(7, bake.get(6).toInt())
        // The callsign was stored as "dl1abc", so the beacon proves it is uppercased.
        assertEquals("DL1ABC", text(bake, 18, 27))
        assertEquals("ver=1.4.1;os=android", text(bake, Reflektor.KOPF, bake.limit()))
        assertEquals("ready  ·  channel 7  ·  Opus", g.status)
        assertFalse(g.main.findViewById<Button>(R.id.connect).isEnabled)
        assertTrue(shadowOf(g.svc).lastForegroundNotification != null)
    }

    @Test fun connectRulesForMissingSettingsPermissionChannelAndPort() {
        g = Geraet()
        g.main.findViewById<Button>(R.id.connect).performClick()
        assertEquals("no callsign — see settings", g.status)
        assertEquals(EinstellungenActivity::class.java.name, shadowOf(g.app).nextStartedActivity.component!!.className)
        einstellen(mapOf("callsign" to "DL1ABC"))
        g.main.findViewById<Button>(R.id.connect).performClick()
        assertEquals("no reflector — see settings", g.status)
        einstellen(mapOf("server" to "127.0.0.1", "port" to "x"))
        shadowOf(g.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        g.main.findViewById<Button>(R.id.connect).performClick()
        assertEquals("microphone permission needed", g.status)
        shadowOf(g.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        g.main.findViewById<EditText>(R.id.channel).setText("abc")
        g.main.findViewById<Button>(R.id.connect).performClick()
        // The intent is read straight from Robolectric before warte can hand it to the service.
        // The bad channel "abc" arrives as 0, and the bad port "x" arrives as 41000.
        val i = shadowOf(g.app).nextStartedService
        assertEquals("org.syrenor.aisr.CONNECT", i.action)
        assertEquals(0, i.getIntExtra("kanal", -1))
        assertEquals(41000, i.getIntExtra("port", -1))
    }

    @Test fun disconnectStopsTheEngineAndTheServiceBoundOrNot() {
        verbinde(codec = 2)
        // while transmitting: the encoder is freed only after the transmit thread is done with it
        g.ptt(true)
        assertTrue(g.warte { g.status == "TX  DL1ABC" })
        g.tippe(R.id.disconnect)
        assertEquals("disconnected", g.status)
        assertTrue(g.main.findViewById<Button>(R.id.connect).isEnabled)
        assertFalse(g.main.findViewById<Button>(R.id.ptt).isEnabled)
        assertTrue(shadowOf(g.svc).isStoppedBySelf)
        // This passes only if the socket times out, because any beacon within 5 s fails it.
        try { platz.empfang(2); throw AssertionError("beacon after disconnect") } catch (_: SocketTimeoutException) {}

        g.tippe(R.id.connect)
        assertTrue(g.warte { g.svc.verbunden })
        // The screen is taken to the background before Disconnect, so the service must stop
        // without relying on a foreground screen.
        g.ctl.pause().stop()
        g.tippe(R.id.disconnect)
        assertFalse(g.svc.verbunden)
    }

    /**
     * A transmission is checked packet by packet. Byte 8 is 1 on the first voice packet, 0 on the
     * ones that follow, and 2 on the end packet. Byte 9 stays 3 throughout. The 32-bit field at
     * offset 12 stays the same from the first packet to the end packet, and the end packet has no
     * payload.
     */
    private fun sprich(start: () -> Unit, ende: () -> Unit, nutzLaenge: Int) {
        start()
        val erstes = platz.empfang(1)
        assertEquals(1, erstes.get(8).toInt())
        assertEquals(3, erstes.get(9).toInt())
        assertEquals(nutzLaenge, erstes.limit() - Reflektor.KOPF)
        assertTrue(g.warte { g.status == "TX  DL1ABC" })
        assertEquals(0, platz.empfang(1).get(8).toInt())
        ende()
        var p = platz.empfang(1)
        // This skips voice packets that were still in flight when PTT was released.
        while (p.get(8).toInt() != 2) p = platz.empfang(1)
        assertEquals(erstes.getInt(12), p.getInt(12))
        assertEquals(Reflektor.KOPF, p.limit())
    }

    @Test fun holdingPttSendsPcmVoiceAndReleaseTheEndPacket() {
        verbinde()
        sprich({ g.ptt(true) }, { g.ptt(false) }, Reflektor.PCM_BYTES)
        assertTrue(g.warte { g.status.startsWith("ready") })
    }

    @Test fun headsetKeyTransmitsOnlyWhileConnectedAndTheButtonFollows() {
        verbinde {
            assertTrue(g.main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 276)))
            // bis never holds, so this only runs the looper for 300 ms, giving an unwanted
            // transmit time to show on the button.
            g.warte(300) { false }
            assertEquals("HOLD TO TALK", g.main.findViewById<Button>(R.id.ptt).text)
        }
        val ptt = g.main.findViewById<Button>(R.id.ptt)
        sprich({ g.main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 276)); assertTrue(g.warte { ptt.text == "● ON AIR" }) },
            { g.main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 276)) }, Reflektor.PCM_BYTES)
        assertTrue(g.warte { ptt.text == "HOLD TO TALK" })
    }

    @Test fun speakerToggleIsSavedAndRebuildsTheRunningTrack() {
        verbinde()
        g.tippe(R.id.spk)
        assertEquals("Sound: Earpiece", g.main.findViewById<Button>(R.id.spk).text)
        assertFalse(einstellen(emptyMap()).getBoolean("speaker", true))
        // Incoming voice makes the engine build a track, which shows the routing that the earpiece
        // choice selected.
        platz.sende(0, 1, ByteArray(Reflektor.PCM_BYTES))
        val (track, _) = gehoert().first()
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, track.audioAttributes.usage)
    }

    @Test fun returningRestoresTheScreenFromTheServiceAndHandsOnBeepSettings() {
        verbinde()
        g.ctl.pause()
        // The beep setting changes while the screen is paused, and the next resume must hand it to
        // the running service.
        einstellen(mapOf("roger_piep" to false))
        g.ctl.resume().pause().stop()
        assertTrue(g.svc.verbunden)
        // Disconnect is disabled by hand, so its re-enabling proves that resume restores the
        // screen from the service.
        g.main.findViewById<Button>(R.id.disconnect).isEnabled = false
        g.ctl.start().resume()
        assertTrue(g.warte { g.main.findViewById<Button>(R.id.disconnect).isEnabled })
        assertEquals(g.svc.letzterStatus, g.status)
        platz.sende(0, 1, ByteArray(Reflektor.PCM_BYTES))
        platz.sende(0, 2, ByteArray(0))
        // With the beep off, only the single PCM voice write appears after the end packet, and no
        // beep write follows.
        assertEquals(listOf(Reflektor.PCM_BYTES), gehoert(600).map { (it.second as ByteArray).size }.toList())
    }

    @Test fun receivedVoiceIsPlayedAndAnUnknownCodecReported() {
        verbinde()
        platz.sende(0, 1, ByteArray(Reflektor.PCM_BYTES) { it.toByte() })
        assertArrayEquals(ByteArray(Reflektor.PCM_BYTES) { it.toByte() }, gehoert().first().second as ByteArray)
        assertTrue(g.warte { g.status == "RX  DL2XYZ  ·  PCM" })
        platz.sende(5, 0, ByteArray(60))
        assertTrue(g.warte { g.status == "RX  DL2XYZ  ·  codec 5 not available" })
        // An unknown codec is reported without any audio write, and poll does not wait.
        assertNull(Hoerer.geschrieben.poll())
    }

    /** Samples of 16-bit writes (beeps) within ms. */
    private fun pieps(ms: Long) = gehoert(ms).filter { it.second is ShortArray }.sumOf { (it.second as ShortArray).size }

    @Test fun rogerBeepAfterACleanEndAndBreakOffToneWhenReceptionStops() {
        verbinde()
        platz.sende(0, 1, ByteArray(Reflektor.PCM_BYTES))
        platz.sende(0, 2, ByteArray(0))
        // A clean end (flag 2) yields exactly the samples of the "sauber" beep.
        assertEquals(Piep.erzeugen("sauber", true, 40, 1000).size, pieps(600))
        platz.sende(0, 1, ByteArray(Reflektor.PCM_BYTES))
        // Voice without an end packet must produce the "abriss" tone once reception stops. The
        // longer window leaves room for the engine to notice the silence.
        assertEquals(Piep.erzeugen("abriss", true, 40, 1000).size, pieps(800))
    }

    @Test fun opusTransmitsThreeFramesOf60BytesAndOpusAndCodec2AreDecoded() {
        verbinde(codec = 2, piep = false)
        // Opus transmit carries three 60-byte frames, which makes a 180-byte payload per packet.
        sprich({ g.ptt(true) }, { g.ptt(false) }, 3 * 60)
        val ton = ShortArray(Reflektor.RAHMEN) { (it * 97 % 4000).toShort() }
        val opus = Codecs.opusEncInit()
        // rl fills byte 11 of the header. Each of the two encoded frames must decode to one
        // 160-sample write.
        platz.sende(2, 1, Codecs.opusEncode(opus, ton)!! + Codecs.opusEncode(opus, ton)!!, rl = 60)
        assertEquals(listOf(160, 160), gehoert(500).map { (it.second as ShortArray).size }.toList())
        assertTrue(g.warte { g.status == "RX  DL2XYZ  ·  Opus" })
        val c2 = Codecs.c2Init()
        platz.sende(1, 0, Codecs.c2Encode(c2, ton)!! + Codecs.c2Encode(c2, ton)!! + Codecs.c2Encode(c2, ton)!!)
        assertEquals(listOf(160, 160, 160), gehoert(500).map { (it.second as ShortArray).size }.toList())
        assertTrue(g.warte { g.status == "RX  DL2XYZ  ·  Codec2" })
    }
}
