/*
 * Adapts the view model's thumbnail-cache clearing into a no-argument function value.
 */
package ru.talnetix.camera.ui.settings

internal class ClearThumbnailCacheCallback(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearThumbnailCache()
    }
}
