package org.syrenor.aisr

import kotlin.math.max

/**
 * Funkpieps per Formel erzeugt (keine Audiodateien).
 * Zwei Sorten: der kurze Piep am sauberen Ende eines Empfangs und der
 * Abriss-Doppelton, wenn der Empfang ohne Ende-Kennung abbricht.
 */
object Piep {
    /**
     * Sample rate in Hz. All durations below are converted to samples at this rate.
     */
    private const val SR = 8000

    // Standardwerte der Piep-Einstellungen
    const val AN = true
    const val LAUT = 40
    const val HZ = 1000

    /** Fuenf Ton-Stufen fuer Klick und Ende, je Einstellung 0..4. */
    val HZ_STUFEN = intArrayOf(600, 800, 1000, 1200, 1500)

    private fun ton(hz: Double, ms: Int, amp: Double): ShortArray {
        // 120 ms gives 960 samples. At least one sample is produced, even for 0 ms.
        val n = max(1, ms * SR / 1000)
        val fenster = 64 // kurze Ein-/Ausblende gegen Knacken
        val out = ShortArray(n)
        for (i in 0 until n) {
            val s = kotlin.math.sin(2.0 * Math.PI * hz * i / SR)
            var huell = 1.0
            if (fenster * 2 < n) {
                // The fade ramps linearly over 64 samples and reaches full level at sample 63. It
                // applies only when n exceeds 128, so tones under 16 ms get no fade.
                if (i < fenster) huell = i.toDouble() / (fenster - 1)
                else if (i >= n - fenster) huell = (n - 1 - i).toDouble() / (fenster - 1)
            }
            out[i] = (s * huell * amp * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /** art: "abriss" fuer den Doppelton, sonst kurzer Piep. laut 0..100, hz <= 0 = Standard 1000. */
    fun erzeugen(art: String, an: Boolean, laut: Int, hz: Int): ShortArray {
        if (!an) return ShortArray(0)
        // Peak is at most half of full scale; laut 40 gives 0.2.
        val amp = laut.coerceIn(0, 100) / 100.0 * 0.5
        if (amp <= 0) return ShortArray(0)
        val basis = if (hz > 0) hz.toDouble() else HZ.toDouble()
        return if (art == "abriss") {
            // The break-off tone sits an octave below the base, so 1000 Hz becomes 500 Hz.
            val tief = basis / 2.0
            val a = ton(tief, 90, amp)
            val stille = ShortArray(400)  // 50 ms Pause dazwischen
            a + stille + ton(tief, 90, amp)
        } else {
            ton(basis, 120, amp)
        }
    }
}
