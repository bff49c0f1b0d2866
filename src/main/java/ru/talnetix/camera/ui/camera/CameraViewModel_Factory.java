/*
 * Builds CameraViewModel instances for Dagger from seven dependencies. The factory keeps one
 * provider per constructor argument. get() asks each provider for a value and hands all seven to
 * newInstance, which calls the constructor. The private constructor leaves create() as the way to
 * build the factory, while newInstance accepts dependencies that are already resolved.
 */
package ru.talnetix.camera.ui.camera;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.talnetix.camera.data.forest.ManualForestLocationResolver;
import ru.talnetix.camera.data.photo.PhotoFileStore;
import ru.talnetix.camera.domain.repository.LocationProvider;
import ru.talnetix.camera.domain.repository.SettingsRepository;
import ru.talnetix.camera.domain.resolver.ForestLocationResolver;
import ru.talnetix.camera.domain.usecase.PhotoIdGenerator;
import ru.talnetix.camera.worker.PhotoWorkScheduler;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CameraViewModel_Factory implements Factory<CameraViewModel> {
  // Every field is a provider rather than a value, so nothing is resolved until get() runs. Each
  // get() may receive new or shared objects, depending on how each dependency is bound.
  private final Provider<LocationProvider> locationProvider;

  private final Provider<ForestLocationResolver> forestLocationResolverProvider;

  private final Provider<ManualForestLocationResolver> manualResolverProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<PhotoIdGenerator> idGeneratorProvider;

  private final Provider<PhotoFileStore> fileStoreProvider;

  private final Provider<PhotoWorkScheduler> workSchedulerProvider;

  private CameraViewModel_Factory(Provider<LocationProvider> locationProvider,
      Provider<ForestLocationResolver> forestLocationResolverProvider,
      Provider<ManualForestLocationResolver> manualResolverProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PhotoIdGenerator> idGeneratorProvider, Provider<PhotoFileStore> fileStoreProvider,
      Provider<PhotoWorkScheduler> workSchedulerProvider) {
    this.locationProvider = locationProvider;
    this.forestLocationResolverProvider = forestLocationResolverProvider;
    this.manualResolverProvider = manualResolverProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.idGeneratorProvider = idGeneratorProvider;
    this.fileStoreProvider = fileStoreProvider;
    this.workSchedulerProvider = workSchedulerProvider;
  }

  @Override
  public CameraViewModel get() {
    // Providers are called in constructor order, from the location provider through to the work
    // scheduler. A new CameraViewModel is returned on every call, and all seven lookups happen
    // each time.
    return newInstance(locationProvider.get(), forestLocationResolverProvider.get(), manualResolverProvider.get(), settingsRepositoryProvider.get(), idGeneratorProvider.get(), fileStoreProvider.get(), workSchedulerProvider.get());
  }

  public static CameraViewModel_Factory create(Provider<LocationProvider> locationProvider,
      Provider<ForestLocationResolver> forestLocationResolverProvider,
      Provider<ManualForestLocationResolver> manualResolverProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PhotoIdGenerator> idGeneratorProvider, Provider<PhotoFileStore> fileStoreProvider,
      Provider<PhotoWorkScheduler> workSchedulerProvider) {
    // No argument is checked here. A null provider is stored as given and only fails once get()
    // calls it.
    return new CameraViewModel_Factory(locationProvider, forestLocationResolverProvider, manualResolverProvider, settingsRepositoryProvider, idGeneratorProvider, fileStoreProvider, workSchedulerProvider);
  }

  public static CameraViewModel newInstance(LocationProvider locationProvider,
      ForestLocationResolver forestLocationResolver,
      ManualForestLocationResolver manualResolver, SettingsRepository settingsRepository,
      PhotoIdGenerator idGenerator, PhotoFileStore fileStore, PhotoWorkScheduler workScheduler) {
    // This bypasses the providers entirely and passes the seven objects straight to the
    // constructor in the same order that get() uses.
    return new CameraViewModel(locationProvider, forestLocationResolver, manualResolver, settingsRepository, idGenerator, fileStore, workScheduler);
  }
}
