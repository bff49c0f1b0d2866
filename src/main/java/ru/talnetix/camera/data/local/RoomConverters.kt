/*
 * Lets Room store LocationSource as its enum name string and read it back.
 */
package ru.talnetix.camera.data.local

import androidx.room.TypeConverter
import ru.talnetix.camera.domain.model.LocationSource

class RoomConverters {
    @TypeConverter
    fun locationSourceToString(value: LocationSource): String = value.name

    /**
     * An unrecognised stored name falls back to UNKNOWN instead of throwing.
     */
    @TypeConverter
    fun stringToLocationSource(value: String): LocationSource =
        LocationSource.values().firstOrNull { it.name == value } ?: LocationSource.UNKNOWN
}
