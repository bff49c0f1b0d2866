/*
 * Injects TalnetixCameraApplication's worker factory field from a provider.
 */
package ru.talnetix.camera;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TalnetixCameraApplication_MembersInjector implements MembersInjector<TalnetixCameraApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private TalnetixCameraApplication_MembersInjector(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  @Override
  public void injectMembers(TalnetixCameraApplication instance) {
    // Asks the provider on every call, so that provider's scoping decides whether one factory is
    // shared.
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static MembersInjector<TalnetixCameraApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new TalnetixCameraApplication_MembersInjector(workerFactoryProvider);}

  // Writes the field directly, so workerFactory must stay visible within this package; being
  // static, it also works without an injector instance.
  public static void injectWorkerFactory(TalnetixCameraApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
