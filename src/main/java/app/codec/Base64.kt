/*
 * Converts between bytes and Base64 text. Encoding turns each whole 3-byte group into four 6-bit
 * digits from the chosen alphabet, then pads a 1- or 2-byte tail with '='. Decoding accepts both
 * alphabets at once and skips whitespace. It packs each digit into an int buffer, flushes 3 bytes
 * for every 4 digits, and ends by completing a partial group of 2 or 3 digits.
 */
package app.codec

// Alphabets for standard and URL-safe Base64
internal val STANDARD_TABLE: ByteArray = ByteSequence.fromString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").bytes()

internal val URL_SAFE_TABLE: ByteArray = ByteSequence.fromString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").bytes()

// Accepts both alphabets; returns null on an illegal character or a dangling single digit
internal fun String.decodeBase64(): ByteArray? {
    var end = length
    // Trailing '=' and whitespace are trimmed first, so padding is optional, while an '=' left
    // inside the text reaches the else branch and is rejected.
    while (end > 0 && (this[end - 1] == '=' || this[end - 1] == '\n' || this[end - 1] == '\r' ||
                this[end - 1] == ' ' || this[end - 1] == '\t')
    ) end--
    val out = ByteArray((end * 6L / 8L).toInt())
    var buffer = 0
    var bits = 0
    var outPos = 0
    for (i in 0 until end) {
        val c = this[i].code
        val `val` = when (c) {
            in 'A'.code..'Z'.code -> c - 'A'.code
            in 'a'.code..'z'.code -> c - 'a'.code + 26
            in '0'.code..'9'.code -> c - '0'.code + 52
            '+'.code, '-'.code -> 62
            '/'.code, '_'.code -> 63
            '\n'.code, '\r'.code, ' '.code, '\t'.code -> continue
            else -> return null
        }
        buffer = (buffer shl 6) or `val`
        // Here bits counts digits, not bits: at every fourth digit the low 24 bits of buffer hold
        // three whole bytes.
        if (++bits % 4 == 0) {
            out[outPos++] = (buffer shr 16).toByte()
            out[outPos++] = (buffer shr 8).toByte()
            out[outPos++] = buffer.toByte()
        }
    }
    // Leftover digits: 2 give one byte and 3 give two, but a lone digit cannot form a byte.
    // Example: "TWE=" trims to 3 digits and yields the two bytes of "Ma".
    when (bits % 4) {
        1 -> return null
        2 -> out[outPos++] = (buffer shl 12 shr 16).toByte()
        3 -> {
            out[outPos++] = (buffer shl 6 shr 16).toByte()
            out[outPos++] = (buffer shl 6 shr 8).toByte()
        }
    }
    return if (outPos == out.size) out else out.copyOf(outPos)
}

internal fun ByteArray.encodeBase64(map: ByteArray = STANDARD_TABLE): String {
    val out = ByteArray((size + 2) / 3 * 4)
    var inPos = 0
    var outPos = 0
    val remainder = size - size % 3
    while (inPos < remainder) {
        val b0 = this[inPos++].toInt() and 0xFF
        val b1 = this[inPos++].toInt() and 0xFF
        val b2 = this[inPos++].toInt() and 0xFF
        out[outPos++] = map[b0 shr 2]
        out[outPos++] = map[(b0 and 3 shl 4) or (b1 shr 4)]
        out[outPos++] = map[(b1 and 15 shl 2) or (b2 shr 6)]
        out[outPos++] = map[b2 and 63]
    }
    // A 1-byte tail becomes 2 digits plus "==", and a 2-byte tail becomes 3 digits plus "=". For
    // "Ma" that is T, W, E and '='.
    when (size - remainder) {
        1 -> {
            val b0 = this[inPos].toInt() and 0xFF
            out[outPos++] = map[b0 shr 2]
            out[outPos++] = map[b0 and 3 shl 4]
            out[outPos++] = '='.code.toByte()
            out[outPos] = '='.code.toByte()
        }
        2 -> {
            val b0 = this[inPos++].toInt() and 0xFF
            val b1 = this[inPos].toInt() and 0xFF
            out[outPos++] = map[b0 shr 2]
            out[outPos++] = map[(b0 and 3 shl 4) or (b1 shr 4)]
            out[outPos++] = map[b1 and 15 shl 2]
            out[outPos] = '='.code.toByte()
        }
    }
    return out.fromUtf8Bytes()
}
