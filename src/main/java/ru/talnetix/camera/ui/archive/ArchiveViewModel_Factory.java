/*
 * Builds ArchiveViewModel instances for Dagger. The factory holds one provider per constructor
 * argument, and each get() call pulls a value from every provider and passes them to newInstance,
 * which calls the constructor. The constructor is private, so create() is the way to obtain a
 * factory. newInstance can also be called directly with dependencies that are already resolved.
 */
package ru.talnetix.camera.ui.archive;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.talnetix.camera.data.photo.DayArchiveExporter;
import ru.talnetix.camera.domain.repository.PhotoRepository;
import ru.talnetix.camera.domain.usecase.GroupPhotosByDayUseCase;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ArchiveViewModel_Factory implements Factory<ArchiveViewModel> {
  // Providers are stored instead of resolved values, so nothing is looked up until get() runs.
  // Whether two calls share an object depends on how each dependency is bound.
  private final Provider<PhotoRepository> repositoryProvider;

  private final Provider<GroupPhotosByDayUseCase> groupPhotosByDayProvider;

  private final Provider<DayArchiveExporter> dayArchiveExporterProvider;

  private ArchiveViewModel_Factory(Provider<PhotoRepository> repositoryProvider,
      Provider<GroupPhotosByDayUseCase> groupPhotosByDayProvider,
      Provider<DayArchiveExporter> dayArchiveExporterProvider) {
    this.repositoryProvider = repositoryProvider;
    this.groupPhotosByDayProvider = groupPhotosByDayProvider;
    this.dayArchiveExporterProvider = dayArchiveExporterProvider;
  }

  @Override
  public ArchiveViewModel get() {
    // Arguments are fetched in constructor order: repository, grouping use case, then exporter. A
    // new ArchiveViewModel is returned on every call.
    return newInstance(repositoryProvider.get(), groupPhotosByDayProvider.get(), dayArchiveExporterProvider.get());
  }

  public static ArchiveViewModel_Factory create(Provider<PhotoRepository> repositoryProvider,
      Provider<GroupPhotosByDayUseCase> groupPhotosByDayProvider,
      Provider<DayArchiveExporter> dayArchiveExporterProvider) {
    return new ArchiveViewModel_Factory(repositoryProvider, groupPhotosByDayProvider, dayArchiveExporterProvider);
  }

  public static ArchiveViewModel newInstance(PhotoRepository repository,
      GroupPhotosByDayUseCase groupPhotosByDay, DayArchiveExporter dayArchiveExporter) {
    return new ArchiveViewModel(repository, groupPhotosByDay, dayArchiveExporter);
  }
}
