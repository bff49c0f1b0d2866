/*
 * Builds the app's navigation graph inside the theme. The camera screen is the start destination;
 * archive and settings are opened from it, and a photo's detail page is opened from the archive.
 * Each screen gets its view model from hiltViewModel, scoped to its own back-stack entry, and each
 * back action pops one entry.
 */
package ru.talnetix.camera

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.talnetix.camera.ui.archive.ArchiveScreen
import ru.talnetix.camera.ui.camera.CameraScreen
import ru.talnetix.camera.ui.detail.PhotoDetailScreen
import ru.talnetix.camera.ui.navigation.Routes
import ru.talnetix.camera.ui.settings.SettingsScreen
import ru.talnetix.camera.ui.theme.TalnetixCameraTheme

@Composable
fun TalnetixApp() {
    TalnetixCameraTheme {
        val navController = rememberNavController()
        // One shared back action, so leaving any screen returns to the one that opened it.
        val back: () -> Unit = { navController.popBackStack() }
        NavHost(navController = navController, startDestination = Routes.CAMERA) {
            composable(Routes.CAMERA) {
                // launchSingleTop keeps repeated taps from stacking a second archive or settings
                // screen on top of an identical one.
                CameraScreen(
                    viewModel = hiltViewModel(),
                    onOpenArchive = { navController.navigate(Routes.ARCHIVE) { launchSingleTop = true } },
                    onOpenSettings = { navController.navigate(Routes.SETTINGS) { launchSingleTop = true } },
                )
            }
            composable(Routes.ARCHIVE) {
                // The id replaces the {photoId} placeholder as it is, without encoding, and
                // becomes the string argument the detail route declares.
                ArchiveScreen(
                    viewModel = hiltViewModel(),
                    onBack = back,
                    onOpenPhoto = { id -> navController.navigate(Routes.PHOTO.replace("{photoId}", id)) },
                )
            }
            composable(
                route = Routes.PHOTO,
                arguments = listOf(navArgument("photoId") { type = NavType.StringType }),
            ) {
                // PhotoDetailViewModel reads "photoId" from its SavedStateHandle.
                PhotoDetailScreen(viewModel = hiltViewModel(), onBack = back)
            }
            composable(Routes.SETTINGS) {
                SettingsScreen(viewModel = hiltViewModel(), onBack = back)
            }
        }
    }
}
