/*
 * Lets the view model's integrity check be passed as a plain () -> Unit callback.
 */
package ru.talnetix.camera.ui.detail

/** Invokes [PhotoDetailViewModel.verifyIntegrity]. */
internal class PhotoDetailVerifyIntegrityAction(
    private val viewModel: PhotoDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyIntegrity()
    }
}
