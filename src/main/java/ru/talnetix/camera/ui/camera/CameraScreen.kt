/*
 * Shows the camera preview with a bottom panel for GPS and forest-plot status, plus dialogs for a
 * manually entered plot and for shooting despite low GPS accuracy. Camera and location grants are
 * held in local Compose state. They are read again after the permission request and on every
 * resume, and location updates are started once the location grant becomes true. A shot is a
 * two-step exchange: the view model's prepareCapture hands back a pending capture or null, the
 * camera controller writes to that capture's file, and the result goes back through
 * onCameraFileSaved or onCameraCaptureFailed.
 */
package ru.talnetix.camera.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.math.roundToInt
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.ui.components.TalnetixLogoBadge

/**
 * One request covers the camera and both location permissions; for location, either the fine or
 * the coarse grant is enough (see locationGranted).
 */
private val CAMERA_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    onOpenArchive: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These flags are seeded from the real grants at first composition and later change only where
    // they are re-read from the context, in the launcher callback and the resume observer.
    var cameraGranted by remember { mutableStateOf(context.cameraGranted()) }
    var locationGranted by remember { mutableStateOf(context.locationGranted()) }
    var showManualDialog by remember { mutableStateOf(false) }
    var showLowAccuracyDialog by remember { mutableStateOf(false) }

    // The result map is ignored and both grants are read again from the context, so a partial or
    // denied answer still leaves each flag correct.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        cameraGranted = context.cameraGranted()
        locationGranted = context.locationGranted()
    }
    // Asks only for what is missing; when everything is already granted no dialog appears.
    LaunchedEffect(Unit) {
        // With a Unit key this runs once each time the screen enters composition, not on every
        // recomposition; it requests all three permissions whenever either flag is false.
        if (!cameraGranted || !locationGranted) permissionLauncher.launch(CAMERA_PERMISSIONS)
    }
    // Keyed on the grant, so a grant that arrives later (for example, turned on in system settings
    // and picked up on resume) starts location then; a change to false does not call anything
    // here.
    LaunchedEffect(locationGranted) {
        if (locationGranted) viewModel.startLocation()
    }
    // Messages are collected only while the screen is composed, and the collection is cancelled
    // when it leaves; each message goes to a ToastMessageCollector built with this context.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect(ToastMessageCollector(context))
    }
    // On every resume the grants are read again (they may change in the system settings) and the
    // GPS state is refreshed.
    DisposableEffect(lifecycleOwner) {
        // GPS state is refreshed only when location is granted, and after the grant flags have
        // been updated.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                cameraGranted = context.cameraGranted()
                locationGranted = context.locationGranted()
                if (locationGranted) viewModel.refreshGpsState()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as this effect's disposal result and given both the owner and the observer; if
        // the lifecycle owner changes, the effect runs again with a new observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Remembered so that recomposition keeps one controller, which both the preview and
    // takePicture use.
    val controller = remember { LifecycleCameraController(context) }
    // The binding exists only while the camera is granted; if the grant disappears on resume, this
    // branch leaves composition and the effect's CameraControllerDisposable runs.
    if (cameraGranted) {
        DisposableEffect(controller, lifecycleOwner) {
            controller.bindToLifecycle(lifecycleOwner)
            CameraControllerDisposable(controller)
        }
    }

    // forceLowAccuracy is true only from the low-accuracy dialog's confirm button; when
    // prepareCapture returns null, nothing is taken and no callback follows.
    val capture: (Boolean) -> Unit = { forceLowAccuracy ->
        viewModel.prepareCapture(forceLowAccuracy)?.let { pending ->
            try {
                // The image is written straight to the pending capture's file, and callbacks run
                // on the main executor, so the view model is called on the main thread.
                controller.takePicture(
                    ImageCapture.OutputFileOptions.Builder(pending.file).build(),
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            // Only the pending object is passed on; the saved-result details are
                            // not used.
                            viewModel.onCameraFileSaved(pending)
                        }

                        override fun onError(exception: ImageCaptureException) {
                            // An exception with no message gets a fixed fallback text, so the view
                            // model always receives a non-null message.
                            viewModel.onCameraCaptureFailed(pending, exception.message ?: "Не удалось сделать снимок")
                        }
                    },
                )
            } catch (e: Exception) {
                // takePicture throws while the camera is not initialised; the capture must still end.
                viewModel.onCameraCaptureFailed(pending, e.message ?: "Не удалось сделать снимок")
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TalnetixLogoBadge(modifier = Modifier.size(36.dp))
                        Text("Камера", modifier = Modifier.padding(start = 10.dp), fontWeight = FontWeight.Bold)
                    }
                },
                actions = {
                    IconButton(onClick = onOpenArchive) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = "Архив")
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Настройки")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the preview whatever height the bottom panel leaves.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                if (cameraGranted) {
                    // The factory runs once per view, attaching the same controller that takes
                    // pictures, so the preview and the capture use one camera binding.
                    AndroidView(
                        factory = { PreviewView(it).also { pv -> pv.controller = controller } },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Нет доступа к камере")
                        // Requests all three permissions again, the same set as the first request.
                        Button(
                            onClick = { permissionLauncher.launch(CAMERA_PERMISSIONS) },
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Выдать разрешения") }
                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The grant is passed in separately because it lives in this screen's state, not
                // in CameraUiState.
                GpsStatus(state, locationGranted)
                ForestStatus(state)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showManualDialog = true }) { Text("Указать участок вручную") }
                    // The reset action is offered only while a manual plot is in use.
                    if (state.isManualLocation) {
                        TextButton(onClick = viewModel::clearManualForestLocation) { Text("Сбросить ручной участок") }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Low accuracy routes the tap through the confirmation dialog first; otherwise
                    // the shot is taken directly without forcing. The view model's canCapture
                    // decides whether the button is enabled, and isCapturing swaps the icon for a
                    // spinner.
                    FilledIconButton(
                        onClick = { if (state.accuracyIsLow) showLowAccuracyDialog = true else capture(false) },
                        enabled = state.canCapture,
                        modifier = Modifier.size(72.dp),
                    ) {
                        if (state.isCapturing) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
                        } else {
                            Icon(
                                Icons.Default.PhotoCamera,
                                contentDescription = "Сделать снимок",
                                modifier = Modifier.size(36.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog opens pre-filled with the current manual plot, if any; confirming stores the plot
    // and closes the dialog.
    if (showManualDialog) {
        ManualLocationDialog(
            initial = state.manualForestLocation,
            onDismiss = { showManualDialog = false },
            onConfirm = {
                viewModel.setManualForestLocation(it)
                showManualDialog = false
            },
        )
    }
    if (showLowAccuracyDialog) {
        // Confirming closes the dialog and then calls capture(true), which lets prepareCapture
        // proceed even though accuracy is low.
        AlertDialog(
            onDismissRequest = { showLowAccuracyDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLowAccuracyDialog = false
                    capture(true)
                }) { Text("Снять") }
            },
            dismissButton = {
                TextButton(onClick = { showLowAccuracyDialog = false }) { Text("Отмена") }
            },
            title = { Text("Низкая точность GPS") },
            text = {
                Text(
                    "Точность ${state.location?.accuracyMeters?.let { "±${it.roundToInt()} м" } ?: "не определена"} " +
                        "хуже допустимой (${state.settings.minimumGpsAccuracyMeters.roundToInt()} м). Сделать снимок?",
                )
            },
        )
    }
}

@Composable
private fun GpsStatus(state: CameraUiState, locationGranted: Boolean) {
    // The first matching case wins. For example, with location granted, GPS on and no fix yet,
    // only the waiting text shows; coordinates appear only once all three checks pass.
    val error = MaterialTheme.colorScheme.error
    val location = state.location
    when {
        !locationGranted -> Text("Нет разрешения на геолокацию", color = error)
        !state.gpsEnabled -> Text("GPS выключен", color = error)
        location == null -> Text("Ожидание GPS…")
        else -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Locale.ROOT keeps the decimal point as '.', whatever the device locale, with six
            // decimals, e.g. "55.751244, 37.618423".
            Text("%.6f, %.6f".format(Locale.ROOT, location.latitude, location.longitude))
            // Accuracy is rounded to whole metres, so 4.6 shows as "±5 м"; a null accuracy shows
            // the undetermined text instead.
            Text(
                location.accuracyMeters?.let { "±${it.roundToInt()} м" } ?: "Точность не определена",
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The warnings below are independent of the branch above and of each other, so several can
    // show at once.
    if (state.accuracyIsLow) {
        Text("Точность ниже допустимой (${state.settings.minimumGpsAccuracyMeters.roundToInt()} м)", color = error)
    }
    // Staleness is reported only when there is a fix to be stale.
    if (location != null && !state.locationIsFresh) Text("Координаты устарели", color = error)
    // The 20 seconds here is fixed text; when the timeout fires is decided by the view model's
    // locationTimedOut.
    if (state.locationTimedOut) Text("GPS не отвечает: нет координат за 20 секунд", color = error)
    state.locationError?.let { Text(it, color = error) }
}

@Composable
private fun ForestStatus(state: CameraUiState) {
    val forest = state.forestLocation
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (forest == null) {
            Text("Участок не определён")
        } else {
            // listOfNotNull can drop only a null forestry or district, because quarter and
            // allotment always arrive as prefixed strings. For example, forestry "A", district
            // null, quarter "12" and allotment "5" give "A, кв. 12, выд. 5", with " (вручную)"
            // appended for a manual plot.
            Text(
                listOfNotNull(
                    forest.forestry,
                    forest.districtForestry,
                    "кв. ${forest.quarter}",
                    "выд. ${forest.allotment}",
                ).joinToString(", ") + if (state.isManualLocation) " (вручную)" else "",
            )
        }
        // The spinner appears next to whatever plot text is already shown, so an older result
        // stays visible while a new one is resolved.
        if (state.resolvingForestLocation) {
            CircularProgressIndicator(modifier = Modifier.padding(start = 8.dp).size(16.dp), strokeWidth = 2.dp)
            Text("Определение участка…", modifier = Modifier.padding(start = 6.dp))
        }
    }
}

@Composable
private fun ManualLocationDialog(
    initial: ForestLocation?,
    onDismiss: () -> Unit,
    onConfirm: (ForestLocation) -> Unit,
) {
    // Fields are seeded from initial when the dialog enters composition; the dialog leaves
    // composition when it closes, so each opening starts from the current manual plot.
    var forestry by remember { mutableStateOf(initial?.forestry.orEmpty()) }
    var district by remember { mutableStateOf(initial?.districtForestry.orEmpty()) }
    var quarter by remember { mutableStateOf(initial?.quarter.orEmpty()) }
    var allotment by remember { mutableStateOf(initial?.allotment.orEmpty()) }
    // Apply is enabled only when forestry, quarter and allotment are non-blank. All fields are
    // trimmed (e.g. "  12 " becomes "12"), and a blank district becomes null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        ForestLocation(
                            forestry = forestry.trim(),
                            districtForestry = district.trim().ifBlank { null },
                            quarter = quarter.trim(),
                            allotment = allotment.trim(),
                        ),
                    )
                },
                enabled = forestry.isNotBlank() && quarter.isNotBlank() && allotment.isNotBlank(),
            ) { Text("Применить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Участок вручную") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(forestry, { forestry = it }, label = { Text("Лесничество") }, singleLine = true)
                OutlinedTextField(district, { district = it }, label = { Text("Участковое лесничество") }, singleLine = true)
                OutlinedTextField(quarter, { quarter = it }, label = { Text("Квартал") }, singleLine = true)
                OutlinedTextField(allotment, { allotment = it }, label = { Text("Выдел") }, singleLine = true)
            }
        },
    )
}

private fun Context.granted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

private fun Context.cameraGranted() = granted(Manifest.permission.CAMERA)

/**
 * Either location grant counts, so a coarse-only grant still starts location updates.
 */
private fun Context.locationGranted() =
    granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
