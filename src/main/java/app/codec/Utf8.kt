/*
 * Thin UTF-8 conversions between strings and bytes, plus a reentrant-lock factory.
 */
package app.codec

internal fun String.toUtf8Bytes(): ByteArray = this.toByteArray(Charsets.UTF_8)

internal fun newLock() = java.util.concurrent.locks.ReentrantLock()

internal fun ByteArray.fromUtf8Bytes(): String = String(this, Charsets.UTF_8)
