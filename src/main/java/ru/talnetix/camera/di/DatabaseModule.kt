package ru.talnetix.camera.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.talnetix.camera.data.local.PhotoDao
import ru.talnetix.camera.data.local.TalnetixDatabase

/**
 * One database file for the whole application. The DAO comes from that same database, so the
 * repository's transactions and its DAO calls share one connection pool.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    private const val DATABASE_NAME = "talnetix_camera.db"

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): TalnetixDatabase =
        Room.databaseBuilder(context, TalnetixDatabase::class.java, DATABASE_NAME).build()

    @Provides
    fun providePhotoDao(database: TalnetixDatabase): PhotoDao = database.photoDao()
}
