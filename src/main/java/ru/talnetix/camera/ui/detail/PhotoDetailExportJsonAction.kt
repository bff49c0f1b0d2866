/*
 * Lets the view model's JSON export be passed as a plain () -> Unit callback.
 */
package ru.talnetix.camera.ui.detail

/** Invokes [PhotoDetailViewModel.exportJson]. */
internal class PhotoDetailExportJsonAction(
    private val viewModel: PhotoDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exportJson()
    }
}
