/*
 * Enqueues one processing job per captured draft, naming it by the draft id so a capture is not
 * queued twice while its job is pending or running.
 */
package ru.talnetix.camera.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import javax.inject.Inject
import javax.inject.Singleton
import ru.talnetix.camera.data.photo.CaptureDraft

@Singleton
class PhotoWorkScheduler @Inject constructor(
    @ApplicationContext private val context: Context
) {
    fun enqueue(draft: CaptureDraft) {
        // Worker retries wait with exponential backoff starting at 15 seconds, roughly 15, 30 and
        // then 60 s. The two tags let observers find all processing jobs or the job for one draft.
        val request = OneTimeWorkRequestBuilder<PhotoProcessingWorker>()
            .setInputData(draft.toWorkData())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(15))
            .addTag(PROCESSING_TAG)
            .addTag(draft.id)
            .build()
        // KEEP ignores a new request while work with this name is still enqueued or running, so
        // enqueuing the same draft twice starts only one job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "process-photo-${draft.id}",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    companion object {
        const val PROCESSING_TAG = "photo-processing"
    }
}
