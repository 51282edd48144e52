/*
 * Runs when the media trigger fires: it reads the settings once and works only if monitoring is
 * active and either power-save mode is set or realtime mode is set while FileWatchService is down.
 * In that case it enqueues an event scan and re-registers the trigger. Otherwise it succeeds
 * without re-registering, which ends the trigger chain.
 */
package com.example.autoftpuploader.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.autoftpuploader.AutoFtpApplication
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.service.FileWatchService
import kotlinx.coroutines.flow.first

class MediaTriggerWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val app = applicationContext as AutoFtpApplication
        val settings = app.settingsRepository.settingsFlow.first()
        // 트리거 재등록 시 넘겨줄 generation 값. 없으면 0.
        val generation = inputData.getInt(WorkScheduler.KEY_MEDIA_TRIGGER_GENERATION, 0)
        // Realtime mode normally relies on the watch service, and this worker stands in for it
        // only while the service is not running.
        val realtimeFallbackRequired =
            settings.monitoringMode == MonitoringMode.REALTIME && !FileWatchService.isRunning
        if (!settings.monitoringActive || (
                settings.monitoringMode != MonitoringMode.POWER_SAVE &&
                    !realtimeFallbackRequired
                )
        ) {
            return Result.success()
        }
        WorkScheduler.enqueueEventScan(applicationContext, settings)
        // The generation read above is passed on unchanged.
        WorkScheduler.rescheduleMediaTrigger(applicationContext, settings, generation)
        return Result.success()
    }
}
