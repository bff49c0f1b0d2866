package ru.talnetix.camera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The theme defines only a dark scheme, so screens wrapped in TalnetixCameraTheme look the same
 * whatever the system light or dark setting.
 */
private val CameraColors = darkColorScheme(
    primary = Color(0xFFF7C948),
    onPrimary = Color(0xFF171A18),
    secondary = Color(0xFF63D19E),
    onSecondary = Color(0xFF071C12),
    background = Color(0xFF101513),
    onBackground = Color(0xFFF4F7F5),
    surface = Color(0xFF1A211E),
    onSurface = Color(0xFFF4F7F5),
    error = Color(0xFFFF6B6B)
)

@Composable
fun TalnetixCameraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CameraColors,
        content = content
    )
}
