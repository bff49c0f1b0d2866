// Stand-in for the camera device under Robolectric (test-only; never loaded by the app): the
// capture session of the camera hardware. A repeating (preview) request yields a capture result
// about every 33 ms with a timestamp and settled AE/AF/AWB states; a still capture aimed at a JPEG
// ImageReader puts one real JPEG into that reader, with onCaptureStarted/onCaptureCompleted.
package ru.talnetix.camera.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class FakeCaptureSession {
    @RealObject private lateinit var session: CameraCaptureSession
    private val hardware: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "fake-camera").apply { isDaemon = true } }
    }
    private var repeating: ScheduledFuture<*>? = null
    private val pending = HashMap<Int, Pair<ScheduledFuture<*>, Runnable>>() // still captures not yet taken
    private var sequenceId = 0
    private var frameNumber = 0L
    private var lastTimestamp = 0L
    private var afLocked = false
    private var closed = false
    private val test = RuntimeEnvironment.getApplication() // frames stop once this test is over

    @Implementation protected fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = repeat(listOf(r), on(h), cb)
    @Implementation protected fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = repeat(listOf(r), e, cb)
    @Implementation protected fun setRepeatingBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = repeat(rs, on(h), cb)
    @Implementation protected fun setRepeatingBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = repeat(rs, e, cb)
    @Implementation protected fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = capture(listOf(r), on(h), cb)
    @Implementation protected fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = capture(listOf(r), e, cb)
    @Implementation protected fun captureBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = capture(rs, on(h), cb)
    @Implementation protected fun captureBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = capture(rs, e, cb)

    @Implementation
    @Synchronized
    protected fun stopRepeating() { repeating?.cancel(false); repeating = null }

    @Implementation
    @Synchronized
    protected fun abortCaptures() {
        stopRepeating()
        pending.values.forEach { (future, aborted) -> if (future.cancel(false)) aborted.run() }
        pending.clear()
    }

    /**
     * Unlike the platform session, which lets in-flight captures finish and reports onClosed
     * asynchronously afterwards, this stub aborts pending captures and calls onClosed at once on
     * the calling thread.
     */
    @Implementation
    protected fun close() {
        synchronized(this) { if (closed) return; abortCaptures(); closed = true }
        hardware.shutdown()
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback").onClosed(session)
    }

    private fun on(handler: Handler?) = Executor { (handler ?: Handler(Looper.getMainLooper())).post(it) }

    @Synchronized
    private fun repeat(requests: List<CaptureRequest>, executor: Executor, cb: CaptureCallback?): Int {
        val id = ++sequenceId
        repeating?.cancel(false)
        repeating = hardware.scheduleAtFixedRate(guarded { for (r in requests) frame(r, executor, cb, false, id) },
            0, FRAME_MS, MILLISECONDS)
        return id
    }

    @Synchronized
    private fun capture(requests: List<CaptureRequest>, executor: Executor, cb: CaptureCallback?): Int {
        val id = ++sequenceId
        val aborted = Runnable { executor.execute { cb?.onCaptureSequenceAborted(session, id) } }
        pending[id] = hardware.schedule(guarded {
            synchronized(this) { pending.remove(id) }
            var last = -1L
            for (r in requests) last = frame(r, executor, cb, true, id)
            if (last >= 0) executor.execute { cb?.onCaptureSequenceCompleted(session, id, last) }
        }, FRAME_MS, MILLISECONDS) to aborted
        return id
    }

    /** One frame of the sensor: started, the still image if asked for, then the settled result. */
    private fun frame(request: CaptureRequest, executor: Executor, cb: CaptureCallback?, still: Boolean, id: Int): Long {
        val (number, timestamp, result) = synchronized(this) {
            if (RuntimeEnvironment.getApplication() !== test) closed = true
            if (closed) { hardware.shutdown(); return -1 }
            frameNumber++
            lastTimestamp = maxOf(lastTimestamp + 1, System.nanoTime())
            when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
                CameraMetadata.CONTROL_AF_TRIGGER_START -> afLocked = true
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL -> afLocked = false
            }
            Triple(frameNumber, lastTimestamp, result(request, id, frameNumber, lastTimestamp))
        }
        executor.execute { cb?.onCaptureStarted(session, request, timestamp, number) }
        if (still) {
            for (target in request.targets) {
                FakeImageReader.jpegReaderOf(target)
                    ?.writeJpeg(timestamp, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0)
            }
        }
        executor.execute { cb?.onCaptureCompleted(session, request, result) }
        return number
    }

    private fun result(request: CaptureRequest, id: Int, number: Long, timestamp: Long): TotalCaptureResult {
        val aeMode = request.get(CaptureRequest.CONTROL_AE_MODE) ?: CameraMetadata.CONTROL_AE_MODE_ON
        val afMode = request.get(CaptureRequest.CONTROL_AF_MODE) ?: CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        val awbMode = request.get(CaptureRequest.CONTROL_AWB_MODE) ?: CameraMetadata.CONTROL_AWB_MODE_AUTO
        // An AF trigger START moves straight to FOCUSED_LOCKED here. A real device passes through
        // ACTIVE_SCAN first and may end in NOT_FOCUSED_LOCKED.
        val afState = when {
            afMode == CameraMetadata.CONTROL_AF_MODE_OFF -> CameraMetadata.CONTROL_AF_STATE_INACTIVE
            afLocked -> CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
            afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE ||
                afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CameraMetadata.CONTROL_AF_STATE_INACTIVE
        }
        // AE and AWB report CONVERGED from the first frame, and exposure time and sensitivity are
        // fixed. A real device converges over several frames and reports measured values.
        val builder = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            .set(CaptureResult.CONTROL_AE_MODE, aeMode)
            .set(CaptureResult.CONTROL_AF_MODE, afMode)
            .set(CaptureResult.CONTROL_AWB_MODE, awbMode)
            .set(CaptureResult.CONTROL_AE_STATE, if (aeMode == CameraMetadata.CONTROL_AE_MODE_OFF)
                CameraMetadata.CONTROL_AE_STATE_INACTIVE else CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, afState)
            .set(CaptureResult.CONTROL_AWB_STATE, if (awbMode == CameraMetadata.CONTROL_AWB_MODE_OFF)
                CameraMetadata.CONTROL_AWB_STATE_INACTIVE else CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.FLASH_STATE, CameraMetadata.FLASH_STATE_READY)
            .set(CaptureResult.LENS_STATE, CameraMetadata.LENS_STATE_STATIONARY)
            .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
            .set(CaptureResult.SENSOR_SENSITIVITY, 100)
        request.get(CaptureRequest.JPEG_ORIENTATION)?.let { builder.set(CaptureResult.JPEG_ORIENTATION, it) }
        request.get(CaptureRequest.FLASH_MODE)?.let { builder.set(CaptureResult.FLASH_MODE, it) }
        request.get(CaptureRequest.SCALER_CROP_REGION)?.let { builder.set(CaptureResult.SCALER_CROP_REGION, it) }
        request.get(CaptureRequest.CONTROL_ZOOM_RATIO)?.let { builder.set(CaptureResult.CONTROL_ZOOM_RATIO, it) }
        return builder.setSequenceId(id).build().also {
            ReflectionHelpers.setField(CaptureResult::class.java, it, "mRequest", request)
            ReflectionHelpers.setField(CaptureResult::class.java, it, "mFrameNumber", number)
        }
    }

    private fun guarded(task: () -> Unit) = Runnable {
        try { task() } catch (t: Throwable) { System.err.println("FakeCaptureSession: $t"); t.printStackTrace() }
    }

    companion object {
        const val FRAME_MS = 33L
    }
}
