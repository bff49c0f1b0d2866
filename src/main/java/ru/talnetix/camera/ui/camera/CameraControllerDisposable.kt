/*
 * Lets a Compose effect unbind the given camera controller when it is disposed.
 */
package ru.talnetix.camera.ui.camera

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

class CameraControllerDisposable(
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() = controller.unbind()
}
