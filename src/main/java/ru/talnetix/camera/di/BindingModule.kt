/*
 * Tells Hilt which concrete class to hand out whenever one of four domain interfaces is injected,
 * so callers depend only on the interfaces. The module is abstract because @Binds methods only
 * declare mappings and have no bodies. Each implementation must itself be injectable by Hilt.
 */
package ru.talnetix.camera.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.talnetix.camera.data.forest.GeoJsonForestLocationResolver
import ru.talnetix.camera.data.location.FusedLocationProvider
import ru.talnetix.camera.data.repository.RoomPhotoRepository
import ru.talnetix.camera.data.settings.DataStoreSettingsRepository
import ru.talnetix.camera.domain.repository.LocationProvider
import ru.talnetix.camera.domain.repository.PhotoRepository
import ru.talnetix.camera.domain.repository.SettingsRepository
import ru.talnetix.camera.domain.resolver.ForestLocationResolver

@Module
@InstallIn(SingletonComponent::class)
abstract class BindingModule {

    @Binds
    @Singleton
    abstract fun bindPhotoRepository(impl: RoomPhotoRepository): PhotoRepository

    @Binds
    @Singleton
    abstract fun bindSettingsRepository(impl: DataStoreSettingsRepository): SettingsRepository

    @Binds
    @Singleton
    abstract fun bindLocationProvider(impl: FusedLocationProvider): LocationProvider

    @Binds
    @Singleton
    abstract fun bindForestResolver(impl: GeoJsonForestLocationResolver): ForestLocationResolver
}
