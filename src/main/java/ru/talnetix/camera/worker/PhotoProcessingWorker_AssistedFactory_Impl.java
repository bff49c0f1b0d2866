/*
 * Implements the worker assisted factory by forwarding the run-time context and WorkerParameters
 * to PhotoProcessingWorker_Factory, which adds the injected pipeline.
 */
package ru.talnetix.camera.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PhotoProcessingWorker_AssistedFactory_Impl implements PhotoProcessingWorker_AssistedFactory {
  private final PhotoProcessingWorker_Factory delegateFactory;

  PhotoProcessingWorker_AssistedFactory_Impl(PhotoProcessingWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PhotoProcessingWorker create(Context appContext, WorkerParameters params) {
    // The context and params come from the caller when the work runs, and only the pipeline comes
    // from the delegate's provider.
    return delegateFactory.get(appContext, params);
  }

  public static Provider<PhotoProcessingWorker_AssistedFactory> create(
      PhotoProcessingWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PhotoProcessingWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * This wraps the instance the same way as create, but returns it typed as Dagger's internal
   * Provider instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<PhotoProcessingWorker_AssistedFactory> createFactoryProvider(
      PhotoProcessingWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PhotoProcessingWorker_AssistedFactory_Impl(delegateFactory));
  }
}
