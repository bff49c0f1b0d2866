package ru.talnetix.camera.domain.usecase

import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import ru.talnetix.camera.domain.model.PhotoDayGroup
import ru.talnetix.camera.domain.model.PhotoRecord

class GroupPhotosByDayUseCase @Inject constructor() {
    /**
     * One group per calendar date of capture in each photo's own zone. Groups and the photos in
     * them keep the order they are given in.
     */
    operator fun invoke(photos: List<PhotoRecord>): List<PhotoDayGroup> =
        photos.groupBy { photo ->
            val zone = runCatching { ZoneId.of(photo.timezone) }.getOrDefault(ZoneId.systemDefault())
            Instant.ofEpochMilli(photo.capturedAtUtc).atZone(zone).toLocalDate()
        }.map { (date, dayPhotos) -> PhotoDayGroup(date, dayPhotos) }
}
