/*
 * Adds the PhotoProcessingWorker assisted factory to a string-keyed map of worker factories, using
 * the worker's fully qualified class name as the key.
 */
package ru.talnetix.camera.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PhotoProcessingWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("ru.talnetix.camera.worker.PhotoProcessingWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      PhotoProcessingWorker_AssistedFactory factory);
}
