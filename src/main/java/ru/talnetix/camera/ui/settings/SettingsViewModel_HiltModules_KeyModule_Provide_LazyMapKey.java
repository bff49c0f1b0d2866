package ru.talnetix.camera.ui.settings;

/**
 * Do not reference directly!
 */
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Do not reference directly!
   */
  public static String lazyClassKeyName = "ru.talnetix.camera.ui.settings.SettingsViewModel" ;

  /**
   * Keeps a reference to the type so shrinking keeps the class the key string names.
   */
  static SettingsViewModel keepFieldType = null;
}
