package ru.talnetix.camera.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The app's one Room database. Room.databaseBuilder instantiates TalnetixDatabase_Impl from this
 * package by name.
 */
@Database(entities = [PhotoEntity::class], version = 1, exportSchema = false)
@TypeConverters(RoomConverters::class)
abstract class TalnetixDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao
}
