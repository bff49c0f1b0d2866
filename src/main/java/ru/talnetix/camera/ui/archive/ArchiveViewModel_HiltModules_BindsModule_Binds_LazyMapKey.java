/*
 * Holds, as a plain string, the class name used as the lazy map key of the BindsModule entry for
 * ArchiveViewModel.
 */
package ru.talnetix.camera.ui.archive;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ArchiveViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.talnetix.camera.ui.archive.ArchiveViewModel";

  static ArchiveViewModel keepFieldType;
}
