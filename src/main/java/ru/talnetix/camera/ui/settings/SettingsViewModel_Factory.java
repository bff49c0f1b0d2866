/*
 * Builds SettingsViewModel instances for Dagger. create wraps four providers, and each get call
 * pulls one value from every provider and hands them to the constructor through newInstance.
 * Nothing is cached here, so whether the repositories, file store and resolver are shared depends
 * on how their providers are scoped.
 */
package ru.talnetix.camera.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.talnetix.camera.data.forest.GeoJsonForestLocationResolver;
import ru.talnetix.camera.data.photo.PhotoFileStore;
import ru.talnetix.camera.domain.repository.PhotoRepository;
import ru.talnetix.camera.domain.repository.SettingsRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<PhotoFileStore> fileStoreProvider;

  private final Provider<GeoJsonForestLocationResolver> geoJsonResolverProvider;

  /**
   * The constructor is private, so instances come only from create, and the providers are stored
   * in the same order the view model constructor takes its arguments.
   */
  private SettingsViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<PhotoFileStore> fileStoreProvider,
      Provider<GeoJsonForestLocationResolver> geoJsonResolverProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.fileStoreProvider = fileStoreProvider;
    this.geoJsonResolverProvider = geoJsonResolverProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The providers are read in the order settings, photo, file store, resolver on every call, and
    // newInstance uses new each time, so two get calls return two separate view models.
    return newInstance(settingsRepositoryProvider.get(), photoRepositoryProvider.get(), fileStoreProvider.get(), geoJsonResolverProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<PhotoFileStore> fileStoreProvider,
      Provider<GeoJsonForestLocationResolver> geoJsonResolverProvider) {
    return new SettingsViewModel_Factory(settingsRepositoryProvider, photoRepositoryProvider, fileStoreProvider, geoJsonResolverProvider);
  }

  /**
   * This static path skips the providers, so a caller that already holds all four dependencies can
   * build the view model directly.
   */
  public static SettingsViewModel newInstance(SettingsRepository settingsRepository,
      PhotoRepository photoRepository, PhotoFileStore fileStore,
      GeoJsonForestLocationResolver geoJsonResolver) {
    return new SettingsViewModel(settingsRepository, photoRepository, fileStore, geoJsonResolver);
  }
}
