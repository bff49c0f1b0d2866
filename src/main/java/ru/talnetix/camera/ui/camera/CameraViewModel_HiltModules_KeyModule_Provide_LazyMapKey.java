/*
 * Holds, as a plain string, the class name used as the lazy map key of the KeyModule entry for
 * CameraViewModel.
 */
package ru.talnetix.camera.ui.camera;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CameraViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.talnetix.camera.ui.camera.CameraViewModel";

  static CameraViewModel keepFieldType;
}
