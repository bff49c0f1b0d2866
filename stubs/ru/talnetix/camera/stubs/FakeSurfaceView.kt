// Stand-in for the display compositor under Robolectric (test-only; never loaded by the app),
// part of the camera stand-in: Robolectric never creates a SurfaceView's surface, so PreviewView
// would never hand CameraX a preview surface and the camera would not start. Here, as on a phone,
// the holder's surface is created and resized (surfaceCreated, surfaceChanged) once a size is set.
package ru.talnetix.camera.stubs

import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class FakeSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = object : Surface() {
            override fun isValid() = true // the compositor's buffer queue: frames go nowhere
        }
        private var created = false

        override fun getSurface(): Surface = surface

        override fun setFixedSize(width: Int, height: Int) {
            Handler(Looper.getMainLooper()).post {
                if (!created) { created = true; callbacks.forEach { it.surfaceCreated(this) } }
                emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
            }
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
