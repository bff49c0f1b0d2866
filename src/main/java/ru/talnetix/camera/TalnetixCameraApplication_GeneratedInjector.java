/*
 * Declares the method SingletonC implements to inject the application's fields.
 */
package ru.talnetix.camera;

public interface TalnetixCameraApplication_GeneratedInjector {
  void injectTalnetixCameraApplication(TalnetixCameraApplication talnetixCameraApplication);
}
