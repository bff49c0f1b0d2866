/*
 * Builds PhotoDetailViewModel instances for Dagger from four dependencies, the first being a
 * SavedStateHandle from the lifecycle library. One provider is held per constructor argument.
 * get() resolves all four and passes them to newInstance, which calls the constructor, and
 * create() is the way to build the factory.
 */
package ru.talnetix.camera.ui.detail;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.talnetix.camera.data.photo.PhotoIntegrityVerifier;
import ru.talnetix.camera.data.photo.PhotoJsonExporter;
import ru.talnetix.camera.domain.repository.PhotoRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PhotoDetailViewModel_Factory implements Factory<PhotoDetailViewModel> {
  // The SavedStateHandle comes through a provider like the other dependencies. get() therefore
  // uses whichever handle that provider returns at the moment of the call, not one fixed when the
  // factory was created.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<PhotoRepository> repositoryProvider;

  private final Provider<PhotoIntegrityVerifier> integrityVerifierProvider;

  private final Provider<PhotoJsonExporter> jsonExporterProvider;

  private PhotoDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PhotoRepository> repositoryProvider,
      Provider<PhotoIntegrityVerifier> integrityVerifierProvider,
      Provider<PhotoJsonExporter> jsonExporterProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.integrityVerifierProvider = integrityVerifierProvider;
    this.jsonExporterProvider = jsonExporterProvider;
  }

  @Override
  public PhotoDetailViewModel get() {
    // Arguments go in constructor order: saved state, repository, integrity verifier, then JSON
    // exporter. Each call returns a new PhotoDetailViewModel.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), integrityVerifierProvider.get(), jsonExporterProvider.get());
  }

  public static PhotoDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<PhotoRepository> repositoryProvider,
      Provider<PhotoIntegrityVerifier> integrityVerifierProvider,
      Provider<PhotoJsonExporter> jsonExporterProvider) {
    return new PhotoDetailViewModel_Factory(savedStateHandleProvider, repositoryProvider, integrityVerifierProvider, jsonExporterProvider);
  }

  public static PhotoDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      PhotoRepository repository, PhotoIntegrityVerifier integrityVerifier,
      PhotoJsonExporter jsonExporter) {
    // This skips the providers and passes the four objects straight to the constructor, in the
    // same order get() uses.
    return new PhotoDetailViewModel(savedStateHandle, repository, integrityVerifier, jsonExporter);
  }
}
