/*
 * Shows the app logo scaled to fit inside a dark badge with 8 dp rounded corners, inset by
 * caller-supplied padding (4 dp by default).
 */
package ru.talnetix.camera.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.talnetix.camera.R

/**
 * App logo drawn on a dark rounded badge.
 */
@Composable
fun TalnetixLogoBadge(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 4.dp,
) {
    // Clipping before the background makes the dark fill take the rounded shape; padding comes
    // last, so it insets only the image, not the fill.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF090B0E))
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize fills the padded area without driving the box's own size, and Fit keeps
        // the logo's aspect ratio.
        Image(
            painter = painterResource(R.drawable.talnetix_logo),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
