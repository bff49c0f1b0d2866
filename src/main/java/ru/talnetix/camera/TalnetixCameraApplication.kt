/*
 * Application that gets a Hilt worker factory injected and hands it to WorkManager, so workers can
 * be built with injected dependencies.
 */
package ru.talnetix.camera

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class TalnetixCameraApplication : Hilt_TalnetixCameraApplication(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * Reading this before injection has run would throw, because workerFactory is lateinit.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()
}
