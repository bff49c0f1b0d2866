/*
 * Shows the photo archive as a list grouped by capture day, with a search field, a share button
 * per day and a filter dialog. Screen state comes from the view model's state, and one-off events,
 * a ready day archive to share or an error message, come from its events flow while the screen is
 * in composition. Search text goes to the view model on every keystroke, whereas the dialog edits
 * its own copy of the filter and hands a whole new ArchiveFilter over only on apply. While any day
 * is being exported, every day's share button is disabled.
 */
package ru.talnetix.camera.ui.archive

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.PhotoDayGroup
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.ui.detail.shareFile

/**
 * Day headers and the dialog's date fields share this pattern, so a typed date must have two-digit
 * day and month and a four-digit year.
 */
private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
/**
 * 24-hour capture time shown in each photo row.
 */
private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveScreen(
    viewModel: ArchiveViewModel,
    onBack: () -> Unit,
    onOpenPhoto: (String) -> Unit,
) {
    // collectAsState without an initial value only exists for a StateFlow, so state always has a
    // current value to draw.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Remembered so the same host survives recomposition and the events effect shows its messages
    // on it.
    val snackbar = remember { SnackbarHostState() }
    // The field keeps its own text so typing does not wait for the filtered query to come back.
    var query by rememberSaveable { mutableStateOf(state.filter.query) }
    // Plain remember, not saveable: an open filter dialog is closed again after a configuration
    // change.
    var showFilter by remember { mutableStateOf(false) }

    // Keyed on the view model, so collection starts once and restarts only for a different
    // instance, and stops when the screen leaves composition. showSnackbar suspends until the
    // message goes away, so later events wait their turn.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is ArchiveEvent.DayArchiveReady ->
                    shareFile(context, event.file, "application/zip", "Архив: ${event.photoCount} фото")
                is ArchiveEvent.Error -> snackbar.showSnackbar(event.message)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Архив", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = { showFilter = true }) {
                        // Zero active filters hides the badge; otherwise it shows the count.
                        val active = state.filter.activeCount
                        BadgedBox(badge = { if (active > 0) Badge { Text("$active") } }) {
                            Icon(Icons.Default.FilterList, contentDescription = "Фильтр")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        viewModel.setQuery(it)
                    },
                    label = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                )
            }
            // The total comes from state.total, not from counting the photos in the groups below.
            item {
                Text(
                    "Всего фотографий: ${state.total}",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The empty message shows whenever there are no groups, whether the archive is empty
            // or the filter matches nothing.
            if (state.groups.isEmpty()) {
                item { Text("Фотографий нет", modifier = Modifier.padding(12.dp)) }
            }
            // Each day adds a header item and then its photo items. Keys let Compose keep item
            // state as the list changes, must be unique across the whole list, and the day- prefix
            // keeps header keys apart from photo ids.
            state.groups.forEach { group ->
                item(key = "day-${group.date}") {
                    // exporting is true only for the day being built; enabled is false for all
                    // days while any export runs, so this screen starts one day archive at a time.
                    DayHeader(
                        group = group,
                        exporting = state.exportingDay == group.date,
                        enabled = state.exportingDay == null,
                        onShare = { viewModel.shareDay(group) },
                    )
                }
                items(group.photos, key = { it.id }) { photo ->
                    PhotoRow(photo = photo, onClick = { onOpenPhoto(photo.id) })
                }
            }
        }
    }

    // The dialog copies the filter into local fields when it opens, so filter changes made while
    // it is open show only after reopening.
    if (showFilter) {
        // Apply and clear both close the dialog; dismissing it drops the edits.
        FilterDialog(
            filter = state.filter,
            onDismiss = { showFilter = false },
            onApply = {
                viewModel.applyFilter(it)
                showFilter = false
            },
            onClear = {
                viewModel.clearExtendedFilters()
                showFilter = false
            },
        )
    }
}

/**
 * A divider, then the date and photo count on the left and the share button on the right, which
 * swaps its icon for a spinner while this day is exporting.
 */
@Composable
private fun DayHeader(
    group: PhotoDayGroup,
    exporting: Boolean,
    enabled: Boolean,
    onShare: () -> Unit,
) {
    HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all width the button leaves, pushing the button to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(group.date.format(DAY_FORMAT), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("${group.photos.size} фото", style = MaterialTheme.typography.labelMedium)
        }
        TextButton(onClick = onShare, enabled = enabled) {
            if (exporting) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Архив готовится…", modifier = Modifier.padding(start = 8.dp))
            } else {
                Icon(Icons.Default.Share, contentDescription = null)
                Text("Поделиться днём", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * One clickable row: thumbnail, short id, capture time in the photo's own zone, and the quarter or
 * a placeholder when it is null.
 */
@Composable
private fun PhotoRow(photo: PhotoRecord, onClick: () -> Unit) {
    // An unknown or invalid zone id falls back to the device zone instead of throwing, the same
    // fallback the day grouping uses, so the time shown matches the day it is listed under.
    val zone = runCatching { ZoneId.of(photo.timezone) }.getOrDefault(ZoneId.systemDefault())
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no thumbnail, for example after thumbnail references are cleared, the stamped image
        // is loaded instead.
        AsyncImage(
            model = Uri.parse(photo.thumbnailUri ?: photo.stampedUri),
            contentDescription = "Миниатюра ${photo.shortId}",
            modifier = Modifier.size(64.dp),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(photo.shortId, fontWeight = FontWeight.Bold)
            Text(Instant.ofEpochMilli(photo.capturedAtUtc).atZone(zone).format(TIME_FORMAT))
            Text(photo.quarter?.let { "Квартал $it" } ?: "Квартал не определён")
        }
    }
}

/**
 * Edits a copy of the filter in local text state and builds a new ArchiveFilter on apply. Dates
 * are whole days in the device zone, turned into an epoch-millisecond range whose end is
 * exclusive.
 */
@Composable
private fun FilterDialog(
    filter: ArchiveFilter,
    onDismiss: () -> Unit,
    onApply: (ArchiveFilter) -> Unit,
    onClear: () -> Unit,
) {
    // Dates here use the device zone, not each photo's zone, so for photos taken in another zone a
    // day boundary can differ from the archive's day grouping.
    val zone = ZoneId.systemDefault()
    // Shows the stored start instant as its local day; no lower bound gives an empty field.
    var from by remember { mutableStateOf(filter.fromUtc?.let { dayText(it, zone) }.orEmpty()) }
    // toUtcExclusive is the start of the day after the last included one.
    var to by remember { mutableStateOf(filter.toUtcExclusive?.let { dayText(it - 1, zone) }.orEmpty()) }
    var forestry by remember { mutableStateOf(filter.forestry) }
    var quarter by remember { mutableStateOf(filter.quarter) }
    var allotment by remember { mutableStateOf(filter.allotment) }
    var userName by remember { mutableStateOf(filter.userName) }
    var uniqueId by remember { mutableStateOf(filter.uniqueId) }
    // Parsed again on every recomposition, so the error state follows the text as it is typed.
    val fromDate = parseDay(from)
    val toDate = parseDay(to)
    // Blank text means no bound; only non-blank text that fails to parse is invalid, and either
    // invalid field disables apply.
    val fromInvalid = from.isNotBlank() && fromDate == null
    val toInvalid = to.isNotBlank() && toDate == null

    // On apply, a from date of 05.03.2024 becomes that day's local midnight and a to date of
    // 07.03.2024 becomes local midnight of 08.03.2024, so the range covers whole days through the
    // 7th. An empty date leaves that bound null, and the text fields are trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onApply(
                        ArchiveFilter(
                            fromUtc = fromDate?.atStartOfDay(zone)?.toInstant()?.toEpochMilli(),
                            toUtcExclusive = toDate?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli(),
                            forestry = forestry.trim(),
                            quarter = quarter.trim(),
                            allotment = allotment.trim(),
                            userName = userName.trim(),
                            uniqueId = uniqueId.trim(),
                        ),
                    )
                },
                enabled = !fromInvalid && !toInvalid,
            ) { Text("Применить") }
        },
        dismissButton = {
            Row {
                // Clear calls the view model's clearExtendedFilters rather than applying an empty
                // filter built here.
                TextButton(onClick = onClear) { Text("Сбросить") }
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
        title = { Text("Фильтр") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FilterField(from, { from = it }, "С даты (дд.мм.гггг)", isError = fromInvalid)
                FilterField(to, { to = it }, "По дату (дд.мм.гггг)", isError = toInvalid)
                FilterField(forestry, { forestry = it }, "Лесничество")
                FilterField(quarter, { quarter = it }, "Квартал")
                FilterField(allotment, { allotment = it }, "Выдел")
                FilterField(userName, { userName = it }, "Пользователь")
                FilterField(uniqueId, { uniqueId = it }, "Уникальный ID")
            }
        },
    )
}

/**
 * Single-line outlined field; isError only switches on the error styling and does not block input.
 */
@Composable
private fun FilterField(value: String, onValueChange: (String) -> Unit, label: String, isError: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = isError,
        singleLine = true,
    )
}

/**
 * Turns an instant into its calendar day in the given zone, in the dd.MM.yyyy form that parseDay
 * reads back.
 */
private fun dayText(epochMillis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().format(DAY_FORMAT)

/**
 * Empty or whitespace-only text gives null, and so does text that does not fit the pattern, such
 * as 2024-03-05, since the parse failure is caught.
 */
private fun parseDay(text: String): LocalDate? =
    text.trim().takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it, DAY_FORMAT) }.getOrNull() }
