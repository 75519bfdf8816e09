package org.syrenor.aisr

// JNI-Bruecke zur nativen Opus-/Codec2-Bibliothek (libaisrcodec.so). Optional:
// fehlt die .so im APK, bleibt verfuegbar=false und die App uebertraegt rohes PCM.
object Codecs {
    /**
     * Set to true only after loadLibrary succeeds. Calling any external function below while it is
     * false throws UnsatisfiedLinkError, so callers check it first.
     */
    @Volatile var verfuegbar = false
    external fun opusEncInit(): Long
    external fun opusFreeEnc(h: Long)
    external fun opusEncode(h: Long, pcm: ShortArray): ByteArray?
    external fun opusDecInit(): Long
    external fun opusFreeDec(h: Long)
    external fun opusDecode(h: Long, data: ByteArray): ShortArray?
    external fun c2Init(): Long
    external fun c2Free(h: Long)
    external fun c2Encode(h: Long, pcm: ShortArray): ByteArray?
    external fun c2Decode(h: Long, data: ByteArray): ShortArray?

    init { try { System.loadLibrary("aisrcodec"); verfuegbar = true } catch (t: Throwable) { verfuegbar = false } }
}
