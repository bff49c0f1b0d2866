package ru.talnetix.camera;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of TalnetixCameraApplication. There is no Gradle plugin here to swap it in by bytecode
 * transformation, so the application extends it directly. It owns the singleton component, built
 * on first use, and injects the application from it once, in onCreate.
 */
public abstract class Hilt_TalnetixCameraApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerTalnetixCameraApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_TalnetixCameraApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  /**
   * Injection runs before super.onCreate, so @Inject fields such as the worker factory are set
   * before anything started from onCreate can ask for them.
   */
  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      // The cast is safe because TalnetixCameraApplication is the only subclass.
      ((TalnetixCameraApplication_GeneratedInjector) generatedComponent()).injectTalnetixCameraApplication(UnsafeCasts.<TalnetixCameraApplication>unsafeCast(this));
    }
  }
}
