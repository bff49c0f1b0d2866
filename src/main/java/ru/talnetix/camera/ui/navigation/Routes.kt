/*
 * Holds navigation route strings; PHOTO carries a photoId path argument.
 */
package ru.talnetix.camera.ui.navigation

object Routes {
    const val CAMERA = "camera"
    const val ARCHIVE = "archive"
    const val PHOTO = "photo/{photoId}"
    const val SETTINGS = "settings"
}
