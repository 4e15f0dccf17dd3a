/*
 * Builds a dark Material 3 colour scheme from a red-accented palette, applies it to any content,
 * and offers a button that shrinks a little while pressed. The button hands one interaction source
 * to both Material's Button and the pressed-state collector, so the scale follows the same presses
 * the button receives.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * All palette values are fully opaque ARGB colours shared by the scheme and the button.
 */
val TrackRed = Color(0xFFEB2638)
val TrackRedDark = Color(0xFFB81427)
val Ink = Color(0xFF090A0C)
val Surface = Color(0xFF111318)
val SurfaceRaised = Color(0xFF191C22)
val Muted = Color(0xFFA4A8B2)
val Good = Color(0xFF5DD6A1)
val Warning = Color(0xFFFFC857)

/**
 * Colour roles not set here keep the darkColorScheme defaults.
 */
private val SoundTrackColors = darkColorScheme(
    primary = TrackRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF401118),
    onPrimaryContainer = Color(0xFFFFD9DC),
    secondary = Good,
    background = Ink,
    onBackground = Color(0xFFF6F7F9),
    surface = Surface,
    onSurface = Color(0xFFF6F7F9),
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = Muted,
    error = Color(0xFFFF6B75)
)

/**
 * Composables inside content read these colours through MaterialTheme.colorScheme.
 */
@Composable
fun SoundTrackTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SoundTrackColors,
        content = content
    )
}

@Composable
fun TrackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    content: @Composable () -> Unit
) {
    // remember keeps one source across recompositions, so the pressed state is not lost.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    // Shrinks the button slightly while it is held down.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(120),
        label = "button press"
    )
    // graphicsLayer scales only the drawing, so at 0.96 a 100 dp button draws 96 dp wide without
    // shifting its neighbours.
    Button(
        onClick = onClick,
        modifier = modifier.graphicsLayer { scaleX = scale; scaleY = scale },
        enabled = enabled,
        colors = if (secondary) {
            // Only the container colour changes, and the content colour keeps its default.
            ButtonDefaults.buttonColors(containerColor = SurfaceRaised)
        } else {
            ButtonDefaults.buttonColors()
        },
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
        interactionSource = interactions
    ) { content() }
}
