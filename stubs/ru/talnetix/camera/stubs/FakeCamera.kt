// Stand-in for the camera device under Robolectric (test-only; never loaded by the app).
// Installs one back camera into Robolectric's CameraManager and names the shadows that play its
// hardware: FakeCaptureSession (frames, 3A results, still captures), FakeImageReader and
// FakeCameraImage (the JPEG that a still capture puts into CameraX's ImageReader), and
// FakeSurfaceView (the display surface PreviewView hands to the camera).
package ru.talnetix.camera.stubs

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.ExifInterface
import android.util.Range
import android.util.Rational
import android.util.Size
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object FakeCamera {
    /** The shadows that play the camera, for a Config built in code. An annotation needs them spelled
     *  out: `@Config(shadows = [FakeCaptureSession::class, FakeImageReader::class,
     *  FakeCameraImage::class, FakeSurfaceView::class])`, or robolectric.properties `shadows=` them. */
    @JvmField
    val SHADOWS: Array<Class<*>> =
        arrayOf(FakeCaptureSession::class.java, FakeImageReader::class.java, FakeCameraImage::class.java,
            FakeSurfaceView::class.java)

    const val CAMERA_ID = "0"

    /** Output sizes (4:3 and 16:9), offered as JPEG (0x21 BLOB), PRIVATE (0x22) and YUV (0x23). */
    val SIZES = listOf(Size(1280, 960), Size(1280, 720), Size(960, 720), Size(640, 480), Size(320, 240))

    /** Adds the back camera and the camera features a phone reports. Call before CameraX starts. */
    @JvmStatic
    fun install(context: Context) {
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in SIZES) for (format in intArrayOf(0x21, ImageFormat.PRIVATE, ImageFormat.YUV_420_888)) addOutputSize(format, size)
        }.build()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 960))
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1280, 960))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0)
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }
        val manager = context.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(CAMERA_ID, characteristics)
        val packages = shadowOf(context.packageManager)
        for (feature in listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_CAMERA_FLASH)) {
            packages.setSystemFeature(feature, true)
        }
    }

    private val jpegs = HashMap<Triple<Int, Int, Int>, ByteArray>()

    /** A real JPEG of a forest scene (sky, trees, ground), tagged with the Exif orientation a phone writes.
     *  The sensor is turned by [orientation]: the scene stands upright once the tag is applied. */
    @Synchronized
    fun jpeg(width: Int, height: Int, orientation: Int): ByteArray = jpegs.getOrPut(Triple(width, height, orientation)) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val turn = (orientation % 360 + 360) % 360
        // The picture as displayed: width and height swap for a quarter turn.
        val (w, h) = if (turn % 180 == 0) width.toFloat() to height.toFloat() else height.toFloat() to width.toFloat()
        Canvas(bitmap).apply {
            // Draw in the displayed frame, turned back by the orientation about the buffer's centre.
            rotate(-turn.toFloat(), width / 2f, height / 2f)
            translate((width - w) / 2f, (height - h) / 2f)
            drawColor(Color.rgb(135, 190, 235))
            val paint = Paint()
            paint.color = Color.rgb(34, 100, 40)
            drawRect(0f, h * 0.45f, w, h, paint)
            // Ground from just below the middle, so that a preview's centred crop keeps all three bands.
            paint.color = Color.rgb(95, 70, 45)
            drawRect(0f, h * 0.55f, w, h, paint)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        bitmap.recycle()
        // Needs NATIVE graphics: in LEGACY mode Bitmap.compress writes no real JPEG.
        withOrientation(out.toByteArray(), turn)
    }

    /** Inserts an Exif APP1 segment holding only the Orientation tag (after SOI and any JFIF APP0);
     *  [degrees] is a turn in 0 until 360. */
    private fun withOrientation(jpeg: ByteArray, degrees: Int): ByteArray {
        val tag = when (degrees) {
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> return jpeg
        }
        val app1 = intArrayOf(0xFF, 0xE1, 0, 34, 'E'.code, 'x'.code, 'i'.code, 'f'.code, 0, 0, // length 34
            'I'.code, 'I'.code, 42, 0, 8, 0, 0, 0, // little-endian TIFF, IFD0 at 8
            1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, tag, 0, 0, 0, // one entry: Orientation, SHORT, 1, tag
            0, 0, 0, 0).map { it.toByte() }.toByteArray() // no next IFD
        var at = 2
        if (jpeg[2] == 0xFF.toByte() && jpeg[3] == 0xE0.toByte()) at = 4 + ((jpeg[4].toInt() and 0xFF) shl 8 or (jpeg[5].toInt() and 0xFF))
        return jpeg.copyOfRange(0, at) + app1 + jpeg.copyOfRange(at, jpeg.size)
    }
}
