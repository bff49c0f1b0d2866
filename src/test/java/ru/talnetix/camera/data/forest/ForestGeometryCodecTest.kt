/*
 * Checks ForestGeometryCodec.decode on a small hand-encoded multipolygon and checks that malformed
 * input raises an error whose message starts with an expected prefix.
 */
package ru.talnetix.camera.data.forest

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ForestGeometryCodecTest {
    /**
     * Each Int is truncated to a Byte, so values such as 0xC8 become negative bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // Version 1; two polygons: a 10 x 10 square with a triangular hole, then a triangle that
    // starts at negative longitude. Points are ZigZag varint deltas in tenths, restarting per ring.
    private val encoded = bytes(
        1, 2,
        2, 4, 0, 0, 0xC8, 0x01, 0, 0, 0xC8, 0x01, 0xC7, 0x01, 0,
        3, 50, 50, 100, 0, 49, 100,
        1, 3, 29, 6, 40, 0, 0, 40,
    )

    @Test
    fun decodesMultiPolygonWithHole() {
        val expected = listOf(
            listOf(
                listOf(GeoPoint(0.0, 0.0), GeoPoint(10.0, 0.0), GeoPoint(10.0, 10.0), GeoPoint(0.0, 10.0)),
                listOf(GeoPoint(2.5, 2.5), GeoPoint(7.5, 2.5), GeoPoint(5.0, 7.5)),
            ),
            listOf(listOf(GeoPoint(-1.5, 0.3), GeoPoint(0.5, 0.3), GeoPoint(0.5, 2.3))),
        )
        // decode returns polygons as lists of rings and rings as lists of GeoPoint, the first ring
        // being the outer one; no ring repeats its first point at the end.
        assertEquals(expected, ForestGeometryCodec.decode(encoded))
    }

    @Test
    fun malformedDataIsRejected() {
        // Each case maps a name to its input and the expected message prefix: a changed version
        // byte, no bytes, the last byte cut off, one extra byte after a valid encoding, and two
        // bad numbers.
        val cases = mapOf(
            "bad version" to (bytes(2) + encoded.copyOfRange(1, encoded.size) to "Неизвестный формат"),
            "empty" to (bytes() to "Обрезанная"),
            "truncated" to (encoded.copyOf(encoded.size - 1) to "Обрезанная"),
            "leftover bytes" to (encoded + bytes(0) to "Повреждённая"),
            "overlong varint" to (bytes(1, *IntArray(11) { 0x80 }, 1) to "Некорректное число"),
            "count beyond Int" to (bytes(1, 0x80, 0x80, 0x80, 0x80, 0x08) to "Слишком большая"),
        )
        for ((name, case) in cases) {
            // RuntimeException is used so that any subclass decode throws is accepted, and the
            // name identifies a failing case.
            val error = assertThrows(name, RuntimeException::class.java) { ForestGeometryCodec.decode(case.first) }
            assertEquals(name, true, error.message!!.startsWith(case.second))
        }
    }
}
