/*
 * Turns a versioned byte array into nested lists of GeoPoint rings, read through one sequential
 * VarintReader. A wrong version byte, truncated input, negative or oversized counts, or leftover
 * bytes all make decoding fail with an exception.
 */
package ru.talnetix.camera.data.forest

private const val FORMAT_VERSION = 1
private const val COORDINATE_SCALE = 10.0

object ForestGeometryCodec {
    fun decode(data: ByteArray): List<List<List<GeoPoint>>> {
        val reader = VarintReader(data)
        require(reader.readByte() == FORMAT_VERSION) { "Неизвестный формат лесной карты" }
        // Layout is an outer count, then an inner count for each entry, then a point count for
        // each ring.
        return List(reader.readUnsigned().toIntChecked()) {
            List(reader.readUnsigned().toIntChecked()) {
                val pointCount = reader.readUnsigned().toIntChecked()
                // Coordinates are stored as deltas from the previous point.
                var longitude = 0L
                var latitude = 0L
                val ring = ArrayList<GeoPoint>(pointCount)
                repeat(pointCount) {
                    longitude += reader.readSigned()
                    latitude += reader.readSigned()
                    // Each coordinate is the running sum divided by 10, so stored deltas 15 then
                    // -5 give 1.5 then 1.0.
                    ring += GeoPoint(longitude / COORDINATE_SCALE, latitude / COORDINATE_SCALE)
                }
                ring
            }
        }.also {
            // Bytes left over after the last ring are rejected as corruption.
            require(reader.isAtEnd) { "Повреждённая геометрия лесной карты" }
        }
    }

    private fun Long.toIntChecked(): Int {
        require(this in 0..Int.MAX_VALUE) { "Слишком большая геометрия" }
        return toInt()
    }

    private class VarintReader(private val data: ByteArray) {
        private var offset = 0
        fun readByte(): Int {
            require(offset < data.size) { "Обрезанная геометрия лесной карты" }
            return data[offset++].toInt() and 0xff
        }

        /**
         * Base-128 with the low group first, where a set high bit means another byte follows: 0xAC
         * 0x02 gives 44 + 2·128 = 300. An eleventh byte is never read and raises an error.
         */
        fun readUnsigned(): Long {
            var result = 0L
            for (shift in 0..63 step 7) {
                val current = readByte()
                result = result or ((current and 0x7f).toLong() shl shift)
                if (current and 0x80 == 0) return result
            }
            error("Некорректное число в лесной карте")
        }

        // ZigZag decoding of a signed value.
        fun readSigned(): Long {
            val value = readUnsigned()
            // For example, 3 becomes -2 and 4 becomes 2.
            return (value ushr 1) xor -(value and 1L)
        }

        val isAtEnd: Boolean get() = offset == data.size
    }
}
