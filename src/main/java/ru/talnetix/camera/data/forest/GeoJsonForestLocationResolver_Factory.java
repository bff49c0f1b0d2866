/*
 * Creates GeoJsonForestLocationResolver objects for injection; the three providers given to create
 * are stored and read only inside get, so each dependency is resolved at that moment rather than
 * when the factory is made.
 */
package ru.talnetix.camera.data.forest;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.talnetix.camera.domain.repository.SettingsRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GeoJsonForestLocationResolver_Factory implements Factory<GeoJsonForestLocationResolver> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  // Supplies the bundled-database resolver the GeoJson resolver is built with.
  private final Provider<BundledForestDatabaseResolver> bundledResolverProvider;

  private GeoJsonForestLocationResolver_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BundledForestDatabaseResolver> bundledResolverProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.bundledResolverProvider = bundledResolverProvider;
  }

  @Override
  public GeoJsonForestLocationResolver get() {
    // Reads context, settings repository and bundled resolver in that order and builds a new
    // resolver each time; a throwing provider stops construction before the constructor runs.
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), bundledResolverProvider.get());
  }

  public static GeoJsonForestLocationResolver_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BundledForestDatabaseResolver> bundledResolverProvider) {
    return new GeoJsonForestLocationResolver_Factory(contextProvider, settingsRepositoryProvider, bundledResolverProvider);
  }

  // Argument order follows the resolver's constructor: context, settings, bundled resolver.
  public static GeoJsonForestLocationResolver newInstance(Context context,
      SettingsRepository settingsRepository, BundledForestDatabaseResolver bundledResolver) {
    return new GeoJsonForestLocationResolver(context, settingsRepository, bundledResolver);
  }
}
