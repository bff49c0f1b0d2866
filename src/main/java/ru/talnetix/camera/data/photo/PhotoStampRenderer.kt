/*
 * Burns an information panel into the bottom of a captured photo, then writes the stamped JPEG and
 * a smaller thumbnail. render decodes the source with a capped longest side and copies it onto a
 * fresh ARGB bitmap. drawPanel then lays out the text from buildStampText, a logo and accent bars.
 * Both outputs go through writeAtomically. Every bitmap render allocates is recycled in nested
 * finally blocks, so a failure at any step still frees memory.
 */
package ru.talnetix.camera.data.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ru.talnetix.camera.R
import ru.talnetix.camera.domain.model.PanelFormat

@Singleton
class PhotoStampRenderer @Inject constructor(
    @ApplicationContext private val context: Context
) {
    fun render(
        sourceFile: File,
        destination: File,
        thumbnail: File,
        draft: CaptureDraft
    ) {
        // Parent directories are created first because writeAtomically puts its temporary file
        // beside each target.
        destination.parentFile?.mkdirs()
        thumbnail.parentFile?.mkdirs()
        // The longest side is capped before drawing, so panel proportions follow the decoded
        // bitmap, not the file's original size.
        val source = decodeBounded(sourceFile, MAX_IMAGE_DIMENSION)
        try {
            val stamped = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(stamped)
                canvas.drawBitmap(source, 0f, 0f, null)
                drawPanel(canvas, stamped.width, stamped.height, draft)
                writeAtomically(stamped, destination, JPEG_QUALITY)
                val scaledThumbnail = createThumbnail(stamped)
                try {
                    writeAtomically(scaledThumbnail, thumbnail, THUMBNAIL_QUALITY)
                } finally {
                    // createThumbnail returns the same bitmap when it is already small enough, and
                    // this identity check keeps stamped from being recycled twice.
                    if (scaledThumbnail !== stamped) scaledThumbnail.recycle()
                }
            } finally {
                stamped.recycle()
            }
        } finally {
            source.recycle()
        }
    }

    /**
     * Decodes into a software bitmap so it can be drawn onto a software Canvas, scaling
     * proportionally when the longest side exceeds limit: 4000x3000 with limit 3200 gives factor
     * 0.8 and a 3200x2400 target, each side at least 1.
     */
    private fun decodeWithLimit(file: File, limit: Int) = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val width = info.size.width
        val height = info.size.height
        val largest = max(width, height)
        if (largest > limit) {
            val factor = limit.toDouble() / largest
            decoder.setTargetSize(
                (width * factor).roundToInt().coerceAtLeast(1),
                (height * factor).roundToInt().coerceAtLeast(1)
            )
        }
    }

    private fun decodeBounded(file: File, maxDimension: Int): Bitmap {
        return try {
            decodeWithLimit(file, maxDimension)
        } catch (_: OutOfMemoryError) {
            // On OutOfMemoryError it requests a collection and retries once with the smaller
            // fallback cap. A second failure propagates to the caller.
            System.gc()
            decodeWithLimit(file, FALLBACK_IMAGE_DIMENSION)
        }
    }

    private fun drawPanel(canvas: Canvas, width: Int, height: Int, draft: CaptureDraft) {
        val stampText = buildStampText(draft)
        // Example: a 3000-pixel-tall photo gets a 540-pixel panel in FULL format and 390
        // otherwise, both inside the clamp of 360 to 660.
        val panelFraction = if (draft.panelFormat == PanelFormat.FULL) 0.18f else 0.13f
        val panelHeight = (height * panelFraction).roundToInt()
            .coerceIn((height * 0.12f).roundToInt(), (height * 0.22f).roundToInt())
        val panelTop = height - panelHeight
        val padding = (width * 0.018f).coerceAtLeast(14f)
        // The logo square is limited by both image width and panel height, so it fits the header
        // row on wide and on tall images.
        val logoSide = min(width * 0.105f, panelHeight * 0.28f)

        val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(225, 11, 17, 14)
        }
        canvas.drawRect(0f, panelTop.toFloat(), width.toFloat(), height.toFloat(), panelPaint)

        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT_COLOR
        }
        canvas.drawRect(0f, panelTop.toFloat(), width.toFloat(), (panelTop + (panelHeight * 0.022f).coerceAtLeast(4f)), accentPaint)

        val logoTop = panelTop + padding
        drawLogo(canvas, draft.logoUri, padding, logoTop, logoSide, logoSide)

        val header = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT_COLOR
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // The header starts right of the logo, and its width budget runs to the right padding.
        // fitTextSize shrinks the header when it would overflow.
        val textLeft = padding + logoSide + padding * 0.65f
        val maxTextWidth = width - textLeft - padding
        fitTextSize(stampText.header, header, (logoSide * 0.34f).coerceAtLeast(18f), maxTextWidth)
        canvas.drawText(stampText.header, textLeft, logoTop + logoSide * 0.67f, header)

        val bodyTop = logoTop + logoSide + padding * 0.28f
        val bodyBottom = height - padding * 0.52f
        // The body area is split evenly among the lines, and coerceAtLeast(1) keeps the division
        // defined for an empty list.
        val lineHeight = (bodyBottom - bodyTop) / stampText.bodyLines.size.coerceAtLeast(1)
        val textSize = (lineHeight * 0.56f).coerceAtLeast(16f)
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        stampText.bodyLines.forEachIndexed { index, line ->
            fitTextSize(line, body, textSize, width - padding * 2f)
            // Line i is drawn in the band starting i line heights below bodyTop, with its baseline
            // 72 percent of the way down that band.
            val baseline = bodyTop + lineHeight * (index + 0.72f)
            canvas.drawText(line, padding, baseline, body)
        }
    }

    /**
     * Sets the preferred size, then scales it down in proportion when the text is too wide: 1000
     * measured against 800 available turns 40 into 32. The size never grows past the preferred
     * one.
     */
    private fun fitTextSize(value: String, paint: Paint, preferredSize: Float, availableWidth: Float) {
        paint.textSize = preferredSize
        val measured = paint.measureText(value)
        if (measured > availableWidth && measured > 0f) {
            paint.textSize = preferredSize * availableWidth / measured
        }
    }

    private fun drawLogo(
        canvas: Canvas,
        logoUri: String?,
        left: Float,
        top: Float,
        width: Float,
        height: Float
    ) {
        // The URI logo is tried first, then the bundled resource. The drawn placeholder is used
        // only when both return null.
        val logo = logoUri?.let(::decodeLogo) ?: decodeBuiltInLogo()
        if (logo != null) {
            try {
                val bounds = RectF(left, top, left + width, top + height)
                // Aspect-fit and centre: a 200x100 logo in a 100x100 box scales by 0.5 to 100x50
                // and sits 25 below the box top.
                val scale = min(bounds.width() / logo.width, bounds.height() / logo.height)
                val drawWidth = logo.width * scale
                val drawHeight = logo.height * scale
                val drawLeft = bounds.left + (bounds.width() - drawWidth) / 2f
                val drawTop = bounds.top + (bounds.height() - drawHeight) / 2f
                canvas.drawBitmap(
                    logo,
                    null,
                    RectF(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            } finally {
                // Each call decodes a fresh logo bitmap, so it is recycled right after drawing.
                logo.recycle()
            }
            return
        }

        // The placeholder is a rounded accent square, vertically centred in the box, with one bold
        // letter centred in it.
        val side = min(width * 0.76f, height * 0.72f)
        val logoTop = top + (height - side) / 2f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT_COLOR }
        canvas.drawRoundRect(left, logoTop, left + side, logoTop + side, side * 0.16f, side * 0.16f, fill)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(18, 23, 20)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = side * 0.66f
        }
        canvas.drawText("A", left + side / 2f, logoTop + side * 0.73f, text)
    }

    /**
     * Any failure while parsing or decoding the URI returns null, so drawLogo falls back instead
     * of aborting the render. Logos over 1024 on their longest side are scaled down first.
     */
    private fun decodeLogo(uriString: String): Bitmap? = runCatching {
        val uri = Uri.parse(uriString)
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val largest = max(info.size.width, info.size.height)
            if (largest > LOGO_MAX_DIMENSION) {
                val factor = LOGO_MAX_DIMENSION.toDouble() / largest
                decoder.setTargetSize(
                    (info.size.width * factor).roundToInt(),
                    (info.size.height * factor).roundToInt()
                )
            }
        }
    }.getOrNull()

    private fun decodeBuiltInLogo(): Bitmap? = runCatching {
        BitmapFactory.decodeResource(context.resources, R.drawable.talnetix_logo)
    }.getOrNull()

    /**
     * Scales so the longest side becomes 512: 3200x2400 becomes 512x384.
     */
    private fun createThumbnail(source: Bitmap): Bitmap {
        val largest = max(source.width, source.height)
        if (largest <= THUMBNAIL_DIMENSION) return source
        val factor = THUMBNAIL_DIMENSION.toDouble() / largest
        return Bitmap.createScaledBitmap(
            source,
            (source.width * factor).roundToInt().coerceAtLeast(1),
            (source.height * factor).roundToInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * Compresses to a sibling ".part" file and then renames it over the destination, so the target
     * name only ever holds a fully written JPEG. A failed compress or rename throws
     * IllegalStateException through check.
     */
    private fun writeAtomically(bitmap: Bitmap, destination: File, quality: Int) {
        val temporary = File(destination.parentFile, "${destination.name}.part")
        // Removes a leftover temporary from an earlier failed write.
        temporary.delete()
        temporary.outputStream().buffered().use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) { "Не удалось записать JPEG" }
        }
        // The existing destination is deleted first because File.renameTo can fail when the target
        // exists.
        if (destination.exists()) destination.delete()
        check(temporary.renameTo(destination)) { "Не удалось завершить запись ${destination.name}" }
    }

    private companion object {
        const val MAX_IMAGE_DIMENSION = 3_200
        const val FALLBACK_IMAGE_DIMENSION = 2_048
        const val JPEG_QUALITY = 94
        const val THUMBNAIL_DIMENSION = 512
        const val THUMBNAIL_QUALITY = 84
        const val LOGO_MAX_DIMENSION = 1_024
        val ACCENT_COLOR = Color.rgb(247, 201, 72)
    }
}

fun buildStampText(draft: CaptureDraft): StampText {
    // A timezone id that cannot be parsed falls back to the device default zone.
    val zoneId = runCatching { ZoneId.of(draft.timezone) }.getOrDefault(ZoneId.systemDefault())
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")
    val time = Instant.ofEpochMilli(draft.capturedAtUtc)
        .atZone(zoneId)
        .format(formatter)
    val gps = buildString {
        append("GPS ")
        // Locale.ROOT keeps a dot as the decimal separator in coordinates, whatever the device
        // locale.
        append("%.6f, %.6f".format(Locale.ROOT, draft.latitude, draft.longitude))
        draft.accuracyMeters?.let { append("  ±%.1f м".format(it)) }
    }
    // A known location yields a forestry line and a quarter/allotment line. A blank entry, such as
    // the forestry line when both names are null, is filtered out below.
    val forestLines = draft.forestLocation?.let { location ->
        listOf(
            listOfNotNull(location.forestry, location.districtForestry).joinToString(" · "),
            "кв. ${location.quarter} · выд. ${location.allotment}"
        )
    } ?: listOf("Участок не определён")
    val user = draft.userName.ifBlank { "Пользователь не указан" }
    return StampText(
        header = "ID · ${draft.shortId}",
        bodyLines = buildList {
            add(time)
            add(gps)
            addAll(forestLines.filter { it.isNotBlank() })
            // The user and device line is added only in FULL format, which also gets the taller
            // panel.
            if (draft.panelFormat == PanelFormat.FULL) add("$user · ${draft.deviceModel}")
        }
    )
}
