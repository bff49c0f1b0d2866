/*
 * Declares the assisted factory that Hilt's WorkManager support uses to build
 * PhotoProcessingWorker.
 */
package ru.talnetix.camera.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PhotoProcessingWorker_AssistedFactory extends WorkerAssistedFactory<PhotoProcessingWorker> {
}
