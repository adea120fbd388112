/*
 * Wraps the bytes that toUtf8Bytes gives for a string; only fromString can build one.
 */
package app.codec

/**
 * A string's UTF-8 bytes.
 */
class ByteSequence private constructor(private val data: ByteArray) {
    fun bytes(): ByteArray = data

    companion object {
        fun fromString(string: String) = ByteSequence(string.toUtf8Bytes())
    }
}
