/*
 * Builds PhotoProcessingWorker by combining the context and WorkerParameters passed on each call
 * with a PhotoPipeline taken from a provider.
 */
package ru.talnetix.camera.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

import ru.talnetix.camera.data.photo.PhotoPipeline;

public final class PhotoProcessingWorker_Factory {
  private final Provider<PhotoPipeline> pipelineProvider;

  private PhotoProcessingWorker_Factory(Provider<PhotoPipeline> pipelineProvider) {
    this.pipelineProvider = pipelineProvider;
  }

  public PhotoProcessingWorker get(Context appContext, WorkerParameters params) {
    // The pipeline provider is queried on every get call, so each worker receives whatever that
    // provider returns at that moment.
    return newInstance(appContext, params, pipelineProvider.get());
  }

  public static PhotoProcessingWorker_Factory create(Provider<PhotoPipeline> pipelineProvider) {
    return new PhotoProcessingWorker_Factory(pipelineProvider);
  }

  /**
   * This static path is for callers that already hold a pipeline.
   */
  public static PhotoProcessingWorker newInstance(Context appContext, WorkerParameters params,
      PhotoPipeline pipeline) {
    return new PhotoProcessingWorker(appContext, params, pipeline);
  }
}
