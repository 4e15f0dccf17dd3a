/*
 * Top-level UI: collects the view model's state once, shows its notices as snackbars, and wraps
 * the scaffold content in the theme, with a progress bar while loading. The bottom bar, snackbar
 * host, screen column, section card, info line and error text defined here are the shared pieces
 * the screens are built from. Screens receive state and the view model as parameters rather than
 * collecting state themselves.
 */
package com.garveto.soundtrack.rfid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SoundTrackRfidRoot(viewModel: ScanViewModel) {
    // The State object itself is passed down, so the bottom bar reads value in its own scope.
    val state = viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val notice = state.value.notice
    val detail = state.value.noticeDetail
    // Each notice is shown once, with its detail, and cleared when the snackbar closes.
    LaunchedEffect(notice, detail) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and clearNotice runs
        // only after that. If notice or detail changes first, the effect restarts: the open
        // snackbar is cancelled and the new text is shown without clearing the old notice.
        if (notice != null) {
            // Notice and detail go on separate lines; a null detail leaves only the notice.
            snackbar.showSnackbar(listOfNotNull(notice, detail).joinToString("\n"), withDismissAction = true)
            viewModel.clearNotice()
        }
    }
    SoundTrackTheme {
        Surface(Modifier.fillMaxSize(), color = Ink) {
            SoundTrackRfidRootScaffoldContent(viewModel, state, snackbar)
            // Drawn after the content in the same Surface, so it sits on top of the content, just
            // below the status bar.
            if (state.value.loading) LinearProgressIndicator(Modifier.fillMaxWidth().statusBarsPadding())
        }
    }
}

@Composable
fun SoundTrackRfidRootBottomBar(viewModel: ScanViewModel, state: State<ScannerUiState>) {
    NavigationBar(containerColor = Surface) {
        // Four tabs, with the Assignment destination labelled Job. The icons carry no content
        // description because the text label beside each one names the tab.
        listOf(
            Triple(Destination.Scan, "Scan", Icons.Default.Search),
            Triple(Destination.Enroll, "Enroll", Icons.Default.Add),
            Triple(Destination.Assignment, "Job", Icons.AutoMirrored.Filled.List),
            Triple(Destination.Device, "Device", Icons.Default.Settings),
        ).forEach { (destination, label, icon) ->
            NavigationBarItem(
                selected = state.value.destination == destination,
                onClick = { viewModel.navigate(destination) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
fun SoundTrackRfidRootSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

/**
 * Scrolling column that every screen uses, clear of the status bar.
 */
@Composable
internal fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // padding comes after verticalScroll, so the 16 dp inset scrolls with the content instead of
    // framing it.
    Column(
        modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceRaised)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
internal fun InfoLine(label: String, value: Any?, color: Color = Color.Unspecified) {
    // Any value is printed through string templating, and null prints as an em dash.
    Text("$label: ${value ?: "—"}", color = color, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun ErrorText(text: String?) {
    // Null renders nothing, so callers can pass a nullable error directly.
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error)
}
