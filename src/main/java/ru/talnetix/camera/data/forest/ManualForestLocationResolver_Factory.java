/*
 * Supplies ManualForestLocationResolver instances, which need no dependencies.
 */
package ru.talnetix.camera.data.forest;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ManualForestLocationResolver_Factory implements Factory<ManualForestLocationResolver> {
  @Override
  public ManualForestLocationResolver get() {
    return newInstance();
  }

  public static ManualForestLocationResolver_Factory create() {
    // Returns one shared stateless factory, while get still builds a new resolver per call.
    return InstanceHolder.INSTANCE;
  }

  public static ManualForestLocationResolver newInstance() {
    return new ManualForestLocationResolver();
  }

  // Defers creating INSTANCE until create first touches this holder, relying on one-time class
  // initialization.
  private static final class InstanceHolder {
    static final ManualForestLocationResolver_Factory INSTANCE = new ManualForestLocationResolver_Factory();
  }
}
