/*
 * Supplies PhotoWorkScheduler instances by reading a Context from its provider and passing it to
 * the constructor.
 */
package ru.talnetix.camera.worker;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoWorkScheduler_Factory implements Factory<PhotoWorkScheduler> {
  private final Provider<Context> contextProvider;

  private PhotoWorkScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoWorkScheduler get() {
    // Nothing is cached here, so each get call builds a new scheduler, and whether one instance is
    // shared is decided outside this class.
    return newInstance(contextProvider.get());
  }

  public static PhotoWorkScheduler_Factory create(Provider<Context> contextProvider) {
    return new PhotoWorkScheduler_Factory(contextProvider);
  }

  public static PhotoWorkScheduler newInstance(Context context) {
    return new PhotoWorkScheduler(context);
  }
}
