/*
 * Connects to an AISR reflector over UDP. start opens one socket, an AudioTrack and native codec
 * handles, then runs a beacon thread, a receive thread and a beep thread; ptt(true) adds a
 * transmit thread that reads the microphone in 60 ms blocks. Every datagram is a 28-byte
 * big-endian header from kopf followed by PCM or concatenated Codec2/Opus frames. The receive
 * thread feeds the shared track under trackLock and sets empfangAktiv, letzterRx and endeArt,
 * which piepSchleife polls to play a beep. stop must come last: it ends the loops, joins the
 * receive and transmit threads, then frees codec handles.
 */
package org.syrenor.aisr

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * AISR-Reflektor-Client. Vier Threads:
 *   1. lebenSchleife   - Beacon alle 5 s
 *   2. empfangSchleife - empfangene Pakete in den AudioTrack
 *   3. sendeSchleife   - Mikrofon -> Frames -> Uplink, solange PTT
 *   4. piepSchleife    - erzeugt die Funkpieps passend zum Empfang
 * Mikrofon wird nur beim Senden geoeffnet. PCM liegt im Wire Little-Endian.
 */
class Reflektor(
    private val server: String,
    private val port: Int,
    ruf: String,
    private val kanal: Int,
    private val version: String,
    sendeCodecWunsch: Int,
    piepAnStart: Boolean = Piep.AN,
    piepLautStart: Int = Piep.LAUT,
    piepHzStart: Int = Piep.HZ,
    private val onStatus: (String) -> Unit,
) {
    // Piep-Einstellungen live umschaltbar
    @Volatile var piepAn = piepAnStart
    @Volatile var piepLaut = piepLautStart
    @Volatile var piepHz = piepHzStart
    /**
     * Cut to 9 characters to fit the 9-byte callsign field in kopf, where shorter callsigns are
     * zero-padded.
     */
    private val ruf9 = ruf.uppercase().take(9)
    private val ziel = InetSocketAddress(server, port)
    /**
     * A nonzero codec request falls back to 0 (PCM) when native codecs are unavailable; otherwise
     * the request is kept as given.
     */
    private val sendeCodec = if (sendeCodecWunsch != 0 && !Codecs.verfuegbar) 0 else sendeCodecWunsch
    @Volatile private var lautsprecher = true
    /**
     * Guards track: the receive and beep threads write to it while baueTrack and stop may replace
     * or release it.
     */
    private val trackLock = Any()

    @Volatile private var lauf = false
    @Volatile private var sende = false
    private var sock: DatagramSocket? = null
    private var track: AudioTrack? = null
    private var sendeFaden: Thread? = null
    private var empfangFaden: Thread? = null
    /**
     * Stream id and packet count of the last transmission, written by the transmit thread and read
     * by ptt(false) for the end packet.
     */
    @Volatile private var endeStrom = 0L
    @Volatile private var endeFolge = 0
    // Piep-Antrieb: Zeitpunkt des letzten Pakets + wartender Piep (sauber/abriss)
    @Volatile private var empfangAktiv = false
    /**
     * Wall-clock millis of the last audio packet; piepSchleife compares it with STILL_MS to detect
     * a cutoff.
     */
    @Volatile private var letzterRx = 0L
    /**
     * Pending beep, "sauber" or "abriss"; piepSchleife takes it and clears it.
     */
    @Volatile private var endeArt: String? = null

    // Codec-Handles
    private var opusEnc = 0L
    /**
     * A value of 0 means no handle was created; stop frees only nonzero handles.
     */
    private var opusDec = 0L
    private var c2Dec = 0L
    private var c2Enc = 0L

    fun start() {
        lauf = true
        // The receive loop reads from this same socket, so datagrams sent to its local port are
        // what it receives.
        sock = DatagramSocket()
        baueTrack()
        if (Codecs.verfuegbar) {
            opusDec = Codecs.opusDecInit()
            c2Dec = Codecs.c2Init()
            // Both decoders are created so either received codec can be played, but only the
            // encoder for the own transmit codec.
            when (sendeCodec) {
                1 -> c2Enc = Codecs.c2Init()
                2 -> opusEnc = Codecs.opusEncInit()
            }
        }
        thread(name = "leben") { lebenSchleife() }
        empfangFaden = thread(name = "empfang") { empfangSchleife() }
        thread(name = "piep") { piepSchleife() }
        onStatus("ready  ·  channel $kanal  ·  ${codecName(sendeCodec)}")
    }

    fun stop() {
        lauf = false
        sende = false
        // Closing the socket makes a blocked receive throw; with lauf already false the receive
        // loop then exits.
        try { sock?.close() } catch (e: Exception) {}
        synchronized(trackLock) {
            try { track?.stop(); track?.release() } catch (e: Exception) {}
            track = null
        }
        // The codecs are freed only once the receive and transmit threads have stopped using them.
        try { empfangFaden?.join(); sendeFaden?.join() } catch (e: Exception) {}
        if (Codecs.verfuegbar) {
            if (opusEnc != 0L) Codecs.opusFreeEnc(opusEnc)
            if (opusDec != 0L) Codecs.opusFreeDec(opusDec)
            if (c2Enc != 0L) Codecs.c2Free(c2Enc)
            if (c2Dec != 0L) Codecs.c2Free(c2Dec)
        }
        // Zeroing the handles keeps a repeated stop from freeing them twice.
        opusEnc = 0L; opusDec = 0L; c2Enc = 0L; c2Dec = 0L
    }

    private fun codecName(c: Int) = when (c) { 1 -> "Codec2"; 2 -> "Opus"; else -> "PCM" }

    private fun rahmenLaenge(c: Int) = when (c) { 1 -> 8; 2 -> 60; else -> 0 }
    /**
     * Fallback frame size when a header carries 0; for PCM 320 bytes is 160 samples of 2 bytes.
     */
    private fun standardRahmenLaenge(c: Int) = when (c) { 0 -> 320; 1 -> 8; 2 -> 60; else -> 0 }

    private fun baueTrack() {
        val usage = if (lautsprecher) AudioAttributes.USAGE_MEDIA
                    else AudioAttributes.USAGE_VOICE_COMMUNICATION
        // The buffer holds at least four packets: PCM_BYTES * 4 = 3840 bytes.
        val min = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        val neu = AudioTrack(
            AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(SR)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            max(min, PCM_BYTES * 4), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        neu.play()
        // The new track is swapped in under the lock and the old one is stopped afterwards, so
        // writers never reach a released track.
        val alt = synchronized(trackLock) { val a = track; track = neu; a }
        try { alt?.stop(); alt?.release() } catch (e: Exception) {}
    }

    fun setLautsprecher(on: Boolean) { lautsprecher = on; if (lauf) baueTrack() }

    /**
     * Layout: "AISR", version byte 1, typ, kanal, codec, flags, anzahl, a fixed 8, rl, then the
     * stream id at offset 12, sequence at 16, callsign at 18 and a fixed 2 at 27, giving KOPF =
     * 28.
     */
    private fun kopf(typ: Int, codec: Int, flags: Int, anzahl: Int, rl: Int,
                     strom: Long, folge: Int, nutz: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(KOPF + nutz.size).order(ByteOrder.BIG_ENDIAN)
        b.put("AISR".toByteArray(Charsets.US_ASCII)); b.put(1); b.put(typ.toByte()); b.put(kanal.toByte())
        b.put(codec.toByte()); b.put(flags.toByte()); b.put(anzahl.toByte())
        b.put(8); b.put(rl.toByte())
        // Only the low 32 bits of strom are written.
        b.putInt(strom.toInt()); b.putShort(folge.toShort())
        val r = ByteArray(9); val rb = ruf9.toByteArray(Charsets.US_ASCII)
        System.arraycopy(rb, 0, r, 0, rb.size.coerceAtMost(9)); b.put(r)
        b.put(2); b.put(nutz)
        return b.array()
    }

    private fun senden(p: ByteArray) {
        // Send errors are swallowed, so a failed packet is simply lost.
        try { sock?.send(DatagramPacket(p, p.size, ziel)) } catch (e: Exception) {}
    }

    private fun lebenSchleife() {
        // The beacon is a type 2 packet with this text payload, repeated every 5 s until lauf is
        // false or the sleep is interrupted.
        val tlv = "ver=$version;os=android".toByteArray(Charsets.US_ASCII)
        while (lauf) {
            senden(kopf(2, sendeCodec, 0, 0, 0, 0, 0, tlv))
            try { Thread.sleep(5000) } catch (e: Exception) { break }
        }
    }

    private fun empfangSchleife() {
        val buf = ByteArray(2048)
        while (lauf) {
            try {
                val dp = DatagramPacket(buf, buf.size)
                sock?.receive(dp)
                val n = dp.length
                // Only the length, the first byte and the version byte are checked before the
                // header is parsed.
                if (n < KOPF || buf[0] != 'A'.code.toByte() || buf[4] != 1.toByte()) continue
                val typ = buf[5].toInt(); val codec = buf[7].toInt() and 0xff
                val flags = buf[8].toInt() and 0xff
                // Only type 1 audio is handled, and incoming audio is discarded while this client
                // transmits.
                if (typ != 1 || sende) continue
                val ruf = String(buf, 18, 9, Charsets.US_ASCII).trimEnd(' ', '\u0000')
                val len = n - KOPF
                // fuer den Piep: Zeit merken und Ende/Abbruch erkennen
                letzterRx = System.currentTimeMillis()
                // A beep is queued only if audio was running: ten data packets followed by an
                // empty end packet give "sauber", while an end packet arriving alone gives none.
                val lief = empfangAktiv || len > 0
                if (flags and FLAG_ENDE != 0) { if (lief) endeArt = "sauber"; empfangAktiv = false }
                else if (len > 0) empfangAktiv = true
                if (len <= 0) continue
                if (codec == 0) {
                    synchronized(trackLock) { track?.write(buf, KOPF, len) }
                    onStatus("RX  $ruf  ·  PCM")
                    continue
                }
                if (!Codecs.verfuegbar || (codec != 1 && codec != 2)) {
                    onStatus("RX  $ruf  ·  codec $codec not available")
                    continue
                }
                // A frame length of 0 in the header falls back to the codec's standardRahmenLaenge.
                var rl = buf[11].toInt() and 0xff; if (rl <= 0) rl = standardRahmenLaenge(codec)
                if (rl <= 0) continue
                var off = KOPF
                // The payload is cut into rl-byte frames and a trailing remainder shorter than rl
                // is ignored; with Opus rl 60, a 180-byte payload yields 3 frames.
                while (off + rl <= n) {
                    val frame = buf.copyOfRange(off, off + rl)
                    val pcm = if (codec == 1) Codecs.c2Decode(c2Dec, frame)
                              else Codecs.opusDecode(opusDec, frame)
                    if (pcm != null && pcm.isNotEmpty()) synchronized(trackLock) { track?.write(pcm, 0, pcm.size) }
                    off += rl
                }
                onStatus("RX  $ruf  ·  ${codecName(codec)}")
            } catch (e: Exception) { if (!lauf) break }
        }
    }

    /**
     * The new values apply from the next beep, since piepSchleife reads them when it builds one.
     */
    fun setPiep(an: Boolean, laut: Int, hz: Int) {
        piepAn = an; piepLaut = laut; piepHz = hz
    }

    private fun piepSchleife() {
        while (lauf) {
            try { Thread.sleep(25) } catch (e: Exception) { break }
            // Stille nach laufendem Empfang = Abriss -> Abriss-Ton
            if (empfangAktiv && System.currentTimeMillis() - letzterRx > STILL_MS) {
                endeArt = "abriss"; empfangAktiv = false
            }
            // The pending beep is taken once; if transmitting, it is dropped rather than deferred.
            val art = endeArt ?: continue
            endeArt = null
            if (sende) continue              // nie ueber eigenes Senden funken
            val pcm = Piep.erzeugen(art, piepAn, piepLaut, piepHz)
            if (pcm.isEmpty()) continue
            var off = 0
            // Writing in RAHMEN-sized chunks lets the beep stop as soon as transmission, new audio
            // or stop begins, and releases the lock between chunks.
            while (off < pcm.size && lauf && !sende && !empfangAktiv) {
                val m = min(RAHMEN, pcm.size - off)
                synchronized(trackLock) { track?.write(pcm, off, m) }
                off += m
            }
        }
    }

    /** PTT: Mikro auf/zu. */
    fun ptt(an: Boolean) {
        if (an) {
            if (sende) return
            // Clearing the pending beep here means an end beep queued just before keying is never
            // played.
            endeArt = null                       // aufkommendem Ende-Piep zuvorkommen
            sende = true
            sendeFaden = thread(name = "sende") { sendeSchleife() }
            onStatus("TX  $ruf9")
        } else {
            if (!sende) return
            sende = false
            // Waits up to 400 ms for the transmit thread so endeStrom and endeFolge describe the
            // last packet sent.
            try { sendeFaden?.join(400) } catch (e: Exception) {}
            // The end packet has FLAG_ENDE, an empty payload, the same stream id, and a sequence
            // equal to the number of packets sent.
            senden(kopf(1, sendeCodec, FLAG_ENDE, PRO_PAKET, rahmenLaenge(sendeCodec), endeStrom, endeFolge, ByteArray(0)))
            onStatus("ready  ·  channel $kanal  ·  ${codecName(sendeCodec)}")
        }
    }

    /**
     * Low byte first: the sample 0x1234 becomes 0x34, 0x12.
     */
    private fun leToBytes(sh: ShortArray, count: Int): ByteArray {
        val b = ByteArray(count * 2)
        for (i in 0 until count) {
            b[i * 2] = (sh[i].toInt() and 0xff).toByte()
            b[i * 2 + 1] = ((sh[i].toInt() shr 8) and 0xff).toByte()
        }
        return b
    }

    private fun sendeSchleife() {
        val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SR,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min, PCM_BYTES * 4))
        } catch (e: Exception) { onStatus("mic error: ${e.message}"); return }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { onStatus("mic not ready"); rec.release(); return }

        // The random id lies in 1..4294967294, so it is never 0 and fits the 32-bit header field.
        endeStrom = Random.nextLong(1, 4294967295L)
        var folge = 0
        val pcm = ShortArray(WERTE)        // 60 ms = 480 Samples pro Paket
        val rl = rahmenLaenge(sendeCodec)
        try {
            rec.startRecording()
            while (sende) {
                // genau 480 Samples (60 ms) ansammeln
                var off = 0
                // read may return fewer samples, so it is repeated until 480 are collected; an
                // error or 0 leaves the block short and ends transmission without sending it.
                while (off < WERTE) {
                    val r = rec.read(pcm, off, WERTE - off)
                    if (r <= 0) break
                    off += r
                }
                if (off < WERTE) break
                val nutz: ByteArray
                if (sendeCodec == 0) {
                    nutz = leToBytes(pcm, WERTE)
                } else {
                    val out = ByteArrayOutputStream(rl * PRO_PAKET)
                    // The 480 samples are encoded as three 160-sample frames and concatenated; the
                    // receiver splits at rl bytes, so each encoded frame is expected to be rl
                    // bytes long.
                    for (fN in 0 until PRO_PAKET) {
                        val frame = pcm.copyOfRange(fN * RAHMEN, fN * RAHMEN + RAHMEN)
                        val enc = if (sendeCodec == 1) Codecs.c2Encode(c2Enc, frame)
                                  else Codecs.opusEncode(opusEnc, frame)
                        out.write(enc)
                    }
                    nutz = out.toByteArray()
                }
                // Only the first packet of a transmission carries FLAG_ANFANG.
                val flags = if (folge == 0) FLAG_ANFANG else 0
                senden(kopf(1, sendeCodec, flags, PRO_PAKET, rl, endeStrom, folge, nutz))
                folge++
            }
            // The count is saved on both normal exit and exception so the end packet can report
            // it.
            endeFolge = folge
            try { rec.stop() } catch (e: Exception) {}
        } catch (e: Exception) {
            endeFolge = folge
            try { rec.stop() } catch (e: Exception) {}
        } finally { rec.release() }
    }

    companion object {
        const val SR = 8000
        const val RAHMEN = 160        // 20 ms
        const val PRO_PAKET = 3
        const val WERTE = RAHMEN * PRO_PAKET   // 480 = 60 ms
        /**
         * Payload size of one PCM packet: 480 samples of 2 bytes.
         */
        const val PCM_BYTES = WERTE * 2        // 960
        const val KOPF = 28
        const val FLAG_ANFANG = 1
        const val FLAG_ENDE = 2
        // nach so viel Stille nach Sprache = Abriss
        const val STILL_MS = 200L
    }
}
