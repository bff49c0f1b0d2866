/*
 * Builds BundledForestDatabaseResolver objects for injection, taking the context from a provider.
 */
package ru.talnetix.camera.data.forest;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BundledForestDatabaseResolver_Factory implements Factory<BundledForestDatabaseResolver> {
  private final Provider<Context> contextProvider;

  private BundledForestDatabaseResolver_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BundledForestDatabaseResolver get() {
    // Each call reads the context provider and constructs a new resolver; any caching comes from a
    // scope wrapping this factory.
    return newInstance(contextProvider.get());
  }

  public static BundledForestDatabaseResolver_Factory create(Provider<Context> contextProvider) {
    return new BundledForestDatabaseResolver_Factory(contextProvider);
  }

  // Direct constructor call, usable without any provider.
  public static BundledForestDatabaseResolver newInstance(Context context) {
    return new BundledForestDatabaseResolver(context);
  }
}
