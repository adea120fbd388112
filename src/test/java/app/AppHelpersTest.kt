/*
 * Checks three helpers: Base64 over UTF-8 text, the single defaults instance, and a class-checked
 * cast. The Base64 test round-trips strings of every padding length, including two-byte
 * characters, then checks both alphabets, missing padding, line breaks and rejected input.
 */
package app

import app.codec.URL_SAFE_TABLE
import app.codec.decodeBase64
import app.codec.encodeBase64
import app.codec.fromUtf8Bytes
import app.codec.toUtf8Bytes
import app.config2.DefaultsHolder
import app.reflect.cast
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class AppHelpersTest {
    @Test
    fun base64RoundTripsAndRejectsBadInput() {
        for (text in listOf("", "f", "fo", "foo", "foob", "fooba", "foobar", "ação")) {
            assertEquals(text, text.toUtf8Bytes().encodeBase64().decodeBase64()!!.fromUtf8Bytes())
        }
        assertEquals("Zm9vYg==", "foob".toUtf8Bytes().encodeBase64())
        val bytes = byteArrayOf(0xFB.toByte(), 0xFF.toByte())
        assertEquals("-_8=", bytes.encodeBase64(URL_SAFE_TABLE))
        // 0xFB 0xFF splits into the 6-bit groups 62, 63 and 60, written +/8 in the standard table
        // and -_8 in the URL-safe one, and decoding accepts either.
        assertArrayEquals(bytes, "+/8=".decodeBase64())
        assertArrayEquals(bytes, "-_8".decodeBase64())
        assertEquals("foob", "Zm9v\nYg==".decodeBase64()!!.fromUtf8Bytes())
        // An unknown character, or five characters that leave one lone character over, gives null
        // rather than an exception.
        assertNull("Zm9v*g==".decodeBase64())
        assertNull("Zm9vY".decodeBase64())
    }

    @Test
    fun getDefaultsGivesTheOneInstance() {
        assertSame(DefaultsHolder.defaults, DefaultsHolder.getDefaults())
        assertSame(DefaultsHolder.getDefaults(), DefaultsHolder.getDefaults())
    }

    @Test
    fun castChecksTheClass() {
        assertEquals("a", String::class.cast<String>("a"))
        assertThrows(ClassCastException::class.java) { Int::class.cast<Int>("a") }
        // null is no instance of String, so the cast throws here too.
        assertThrows(ClassCastException::class.java) { String::class.cast<String>(null) }
    }
}
