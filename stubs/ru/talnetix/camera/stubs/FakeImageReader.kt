// Stand-in for the camera device under Robolectric (test-only; never loaded by the app): the
// buffers the camera hardware writes into an ImageReader. FakeImageReader replaces the reader's
// native queue with a plain one that FakeCaptureSession fills; FakeCameraImage gives each image
// its timestamp and one plane holding the JPEG bytes.
package ru.talnetix.camera.stubs

import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(ImageReader::class)
class FakeImageReader {
    @RealObject private lateinit var reader: ImageReader
    private class Frame(val timestamp: Long, val jpeg: ByteArray)
    private val queued = ConcurrentLinkedQueue<Frame>()
    private var acquired = 0

    @Implementation
    protected fun nativeInit(self: Any?, w: Int, h: Int, maxImages: Int, usage: Long, bufferFormat: Int, dataSpace: Int) {}

    @Implementation
    protected fun nativeGetSurface(): Surface = Surface().also { readers[it] = reader }

    @Implementation
    @Synchronized
    protected fun nativeImageSetup(image: Image): Int {
        if (acquired >= reader.maxImages) return 2 // ACQUIRE_MAX_IMAGES
        val frame = queued.poll() ?: return 1 // ACQUIRE_NO_BUFS
        acquired++
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp)
        Shadow.extract<FakeCameraImage>(image).jpeg = frame.jpeg
        return 0 // ACQUIRE_SUCCESS
    }

    @Implementation
    @Synchronized
    protected fun nativeReleaseImage(image: Image) { if (acquired > 0) acquired-- }

    @Implementation
    protected fun nativeDetachImage(image: Image, throwIseOnly: Boolean): Int = 0.also { nativeReleaseImage(image) }

    @Implementation
    protected fun nativeDiscardFreeBuffers() {}

    @Implementation
    protected fun nativeClose() { queued.clear(); readers.values.remove(reader) }

    /** The camera wrote a JPEG of the reader's size: queue it and tell the listener, as native code does. */
    fun writeJpeg(timestamp: Long, orientation: Int) {
        queued.add(Frame(timestamp, FakeCamera.jpeg(reader.width, reader.height, orientation)))
        ReflectionHelpers.callStaticMethod<Any>(ImageReader::class.java, "postEventFromNative",
            from(Any::class.java, WeakReference(reader)))
    }

    companion object {
        private val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** The JPEG reader behind a capture target, if the target is one. */
        fun jpegReaderOf(surface: Surface): FakeImageReader? =
            readers[surface]?.takeIf { it.imageFormat == ImageFormat.JPEG }?.let { Shadow.extract(it) }

        @JvmStatic
        @Implementation
        fun nativeClassInit() {}
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FakeCameraImage {
    @RealObject private lateinit var image: Image
    internal var jpeg: ByteArray = ByteArray(0)

    private val reader: ImageReader get() = ReflectionHelpers.getField(image, "this\$0")

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, bufferFormat: Int, usage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = ReflectionHelpers.callConstructor(planeClass, from(image.javaClass, image),
            from(Int::class.javaPrimitiveType, 0), from(Int::class.javaPrimitiveType, 0),
            from(ByteBuffer::class.java, ByteBuffer.wrap(jpeg)))
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }

    @Implementation protected fun nativeGetFormat(readerFormat: Int): Int = readerFormat
    @Implementation protected fun nativeGetWidth(): Int = reader.width
    @Implementation protected fun nativeGetHeight(): Int = reader.height
    @Implementation protected fun nativeGetFenceFd(): Int = -1
    @Implementation protected fun nativeGetHardwareBuffer(): HardwareBuffer? = null
}
