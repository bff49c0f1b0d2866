/*
 * Holds, as a plain string, the class name used as the lazy map key of the BindsModule entry for
 * PhotoDetailViewModel.
 */
package ru.talnetix.camera.ui.detail;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PhotoDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.talnetix.camera.ui.detail.PhotoDetailViewModel";

  static PhotoDetailViewModel keepFieldType;
}
