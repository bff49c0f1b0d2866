/*
 * Activity that enables Hilt injection, switches its window to edge-to-edge drawing and sets
 * TalnetixApp as its whole Compose content.
 */
package ru.talnetix.camera

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TalnetixApp() }
    }
}
