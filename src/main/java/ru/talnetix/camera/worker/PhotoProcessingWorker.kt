/*
 * Background worker that decodes a capture draft from its input data, runs it through
 * PhotoPipeline and reports either the processed photo id or an error message.
 */
package ru.talnetix.camera.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.IOException
import ru.talnetix.camera.data.photo.PhotoPipeline

@HiltWorker
class PhotoProcessingWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParameters: WorkerParameters,
    private val pipeline: PhotoPipeline
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        // Input that cannot be decoded fails at once, with no retry, since another attempt would
        // read the same data.
        val draft = inputData.toCaptureDraft() ?: return Result.failure(
            workDataOf(Keys.ERROR to "Некорректные данные снимка")
        )
        return runCatching {
            val photo = pipeline.process(draft)
            Result.success(workDataOf(Keys.ID to photo.id))
        }.getOrElse { throwable ->
            val message = throwable.message?.take(300) ?: "Не удалось обработать снимок"
            // runAttemptCount starts at 0, so an IOException is retried on attempts 0, 1 and 2,
            // and a fourth IOException fails. Any other exception fails immediately with its
            // message cut to 300 characters, or a fallback text.
            if (throwable is IOException && runAttemptCount < 3) Result.retry()
            else Result.failure(workDataOf(Keys.ERROR to message))
        }
    }
}
