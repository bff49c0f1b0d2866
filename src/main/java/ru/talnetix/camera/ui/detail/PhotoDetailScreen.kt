/*
 * Shows one captured photo record: a top bar with back and delete, the final or original image,
 * map, share and JSON-export actions, a metadata list, and the integrity status with a re-check
 * button. PhotoDetailScreen collects three state flows from the view model and passes one-shot
 * events to PhotoDetailEventCollector. It then hands plain values and callbacks to
 * PhotoDetailContent, which holds no view-model reference. Deletion goes through
 * DeletePhotoDialog, which is locked while the view model reports a delete in progress, and the
 * map and share actions leave the app through Android intents.
 */
package ru.talnetix.camera.ui.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil3.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.talnetix.camera.domain.model.IntegrityStatus
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PhotoRecord

/**
 * Shows a spinner until the photo flow yields a record; the delete action is disabled while the
 * photo is null or a deletion is running, so the dialog cannot be opened before there is something
 * to delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoDetailScreen(
    viewModel: PhotoDetailViewModel,
    onBack: () -> Unit,
) {
    val photo by viewModel.photo.collectAsState()
    val integrity by viewModel.integrity.collectAsState()
    val isDeleting by viewModel.isDeleting.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Plain remember, so the dialog flag survives recomposition but is reset when the activity is
    // recreated.
    var showDeleteConfirmation by remember { mutableStateOf(false) }

    // The effect restarts only when viewModel changes, so the collector keeps the context,
    // snackbar and onBack it was built with on the first composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(PhotoDetailEventCollector(context, snackbar, onBack))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(photo?.shortId ?: "Фотография", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(
                        onClick = { showDeleteConfirmation = true },
                        enabled = photo != null && !isDeleting,
                        ) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val current = photo
        // photo is a delegated property, so it is copied into a local val first; only then can
        // Kotlin smart-cast it to non-null, and the callbacks below capture this snapshot.
        if (current == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        } else {
            PhotoDetailContent(
                photo = current,
                integrity = integrity,
                onVerify = viewModel::verifyIntegrity,
                onMap = { openMap(context, current.latitude, current.longitude) },
                onShare = {
                    Uri.parse(current.stampedUri).path?.let {
                        // Only the path part of stampedUri is used, so sharing works when it names
                        // a local file; a null path does nothing, and shareFile returns silently
                        // if the path is not an existing file.
                        shareFile(context, File(it), "image/jpeg", "Фото ${current.shortId}")
                    }
                },
                onExportJson = viewModel::exportJson,
                modifier = Modifier.padding(padding),
            )
        }
    }
    // onConfirm does not clear showDeleteConfirmation, so the dialog stays up and shows progress
    // through isDeleting until it is dismissed or the screen leaves composition.
    if (showDeleteConfirmation) {
        DeletePhotoDialog(
            isDeleting = isDeleting,
            onDismiss = { showDeleteConfirmation = false },
            onConfirm = viewModel::deletePhoto,
        )
    }
}

/**
 * While isDeleting is true, both buttons are disabled and outside taps or back presses are
 * ignored, so a running delete can neither be cancelled from here nor confirmed twice.
 */
@Composable
fun DeletePhotoDialog(
    isDeleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!isDeleting) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isDeleting) {
                if (isDeleting) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        strokeWidth = 2.dp,
                    )
                }
                // The error colour marks the confirm button as destructive.
                Text("Удалить", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDeleting) { Text("Отмена") }
        },
        icon = { Icon(Icons.Default.WarningAmber, contentDescription = null) },
        title = { Text("Удалить фотографию?") },
        text = { Text("Фото, исходник, JSON и SHA-256 будут удалены из локального архива. Действие нельзя отменить.") },
    )
}

/**
 * Stateless apart from the final/original toggle; every action is a callback supplied by the
 * caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoDetailContent(
    photo: PhotoRecord,
    integrity: IntegrityStatus,
    onVerify: () -> Unit,
    onMap: () -> Unit,
    onShare: () -> Unit,
    onExportJson: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on photo.id so the toggle returns to the final image whenever a different record is
    // shown.
    var showOriginal by remember(photo.id) { mutableStateOf(false) }
    // A blank URI counts as missing, and the second segment is then disabled, so showOriginal can
    // only become true for a non-blank originalUri.
    val originalAvailable = !photo.originalUri.isNullOrBlank()
    // Falls back to the stamped image unless the original is present and selected
    val displayedUri = photo.originalUri?.takeIf { showOriginal } ?: photo.stampedUri

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content is capped at 900 dp and centred by the outer column, so on wide screens it
        // does not stretch edge to edge.
        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 900.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // itemShape(index, count) gives the first and last segments their rounded outer
            // corners; count must match the two buttons in this row.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !showOriginal,
                    onClick = { showOriginal = false },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                ) { Text("Итоговое") }
                SegmentedButton(
                    selected = showOriginal,
                    onClick = { showOriginal = true },
                    enabled = originalAvailable,
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                ) {
                    Text(if (originalAvailable) "Оригинал" else "Оригинал не сохранён")
                }
            }
            // ContentScale.Fit keeps the whole image visible inside a box between 260 and 560 dp
            // high, letterboxing rather than cropping.
            AsyncImage(
                model = Uri.parse(displayedUri),
                contentDescription = "Фотография ${photo.shortId}",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 260.dp, max = 560.dp),
                contentScale = ContentScale.Fit,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(onClick = onMap, modifier = Modifier.weight(1f)) { Text("Открыть на карте") }
                OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f)) {
                    // The explicit line break keeps the label on two centred lines, and the Top
                    // alignment lets the shorter map button sit level with it.
                    Text("Поделиться\nс оверлеем", textAlign = TextAlign.Center)
                }
            }
            OutlinedButton(onClick = onExportJson, modifier = Modifier.fillMaxWidth()) {
                Text("Сохранить JSON-копию")
            }
            HorizontalDivider()
            Text(
                "Метаданные",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            MetadataRow("UUID", photo.id, monospace = true)
            MetadataRow("Короткий ID", photo.shortId)
            MetadataRow("Дата и время", photo.formattedTime())
            // Locale.ROOT keeps the decimal point, so the comma only separates the two numbers.
            // Example: 55.7558 prints as "55.755800".
            MetadataRow(
                "Координаты",
                "%.6f, %.6f".format(Locale.ROOT, photo.latitude, photo.longitude),
            )
            // Unlike the coordinates, this format uses the default locale, so the decimal
            // separator follows the device. For example, 12.34 becomes "±12.3 м".
            MetadataRow(
                "Точность GPS",
                photo.accuracyMeters?.let { "±%.1f м".format(it) } ?: "Не определена",
            )
            MetadataRow("Лесничество", photo.forestry ?: "Не определено")
            MetadataRow("Участковое", photo.districtForestry ?: "Не указано")
            MetadataRow("Квартал", photo.quarter ?: "Не определён")
            MetadataRow("Выдел", photo.allotment ?: "Не определён")
            // As an expression, this when must cover every LocationSource value, so any new value
            // needs a label here before the code compiles.
            MetadataRow(
                "Источник участка",
                when (photo.locationSource) {
                    LocationSource.GEOJSON -> "GeoJSON"
                    LocationSource.MANUAL -> "Введено вручную"
                    LocationSource.UNKNOWN -> "Не определён"
                },
            )
            MetadataRow("Пользователь", photo.userName ?: "Не указан")
            MetadataRow("Организация", photo.organization ?: "Не указана")
            MetadataRow("Устройство", photo.deviceModel)
            HorizontalDivider()
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The Triple is unpacked into text, colour and icon. The two failure states share
                // the theme error colour and icon and differ only in text, while the other two use
                // fixed colours that ignore the theme.
                val (statusText, statusColor, icon) = when (integrity) {
                    IntegrityStatus.NOT_CHECKED -> Triple(
                        "Не проверено",
                        Color(0xFF9E9E9E),
                        Icons.Default.Refresh,
                    )
                    IntegrityStatus.VERIFIED -> Triple(
                        "Целостность подтверждена",
                        Color(0xFF63D19E),
                        Icons.Default.CheckCircle,
                    )
                    IntegrityStatus.CHANGED -> Triple(
                        "Файл был изменён",
                        MaterialTheme.colorScheme.error,
                        Icons.Default.Error,
                    )
                    IntegrityStatus.FILE_MISSING -> Triple(
                        "Файл отсутствует",
                        MaterialTheme.colorScheme.error,
                        Icons.Default.Error,
                    )
                }
                Icon(icon, contentDescription = null, tint = statusColor)
                Text(statusText, modifier = Modifier.padding(start = 8.dp).weight(1f), color = statusColor, fontWeight = FontWeight.Bold)
                // The button only calls onVerify; the row changes when the integrity value passed
                // in changes.
                TextButton(onClick = onVerify) { Text("Проверить") }
            }
            MetadataRow("SHA-256 итогового", photo.stampedSha256, monospace = true)
            // The original's hash row appears only when originalSha256 is non-null.
            photo.originalSha256?.let { MetadataRow("SHA-256 оригинала", it, monospace = true) }
        }
    }
}

/**
 * The label is drawn at 62% opacity. Monospace values such as UUIDs and 64-character SHA-256 hex
 * strings may wrap to three lines, other values to two, and anything longer ends in an ellipsis.
 */
@Composable
private fun MetadataRow(label: String, value: String, monospace: Boolean = false) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
        Text(
            value,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            maxLines = if (monospace) 3 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * capturedAtUtc is read as epoch milliseconds and shown in the record's stored zone as
 * day.month.year, 24-hour time and the zone's short name. If ZoneId.of throws for the stored
 * value, runCatching falls back to the device zone.
 */
private fun PhotoRecord.formattedTime(): String {
    val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
    return Instant.ofEpochMilli(capturedAtUtc).atZone(zone)
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z"))
}

/**
 * The coordinates serve as both the map centre and the q query. Double's toString always uses a
 * dot, so 55.75 and 37.62 give "geo:55.75,37.62?q=55.75,37.62". Any exception from startActivity,
 * such as no app handling the URI, is swallowed without feedback.
 */
private fun openMap(context: Context, latitude: Double, longitude: Double) {
    val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/**
 * Sharing goes through a content URI, not a file path. The authority is the package name plus
 * ".files", which must match a FileProvider declared for the app, and the file must lie in its
 * configured paths or getUriForFile throws, which is not caught here.
 */
internal fun shareFile(context: Context, file: File, mimeType: String, title: String) {
    if (!file.isFile) return
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the user pick the target app each time, with title as its heading.
    context.startActivity(Intent.createChooser(intent, title))
}
