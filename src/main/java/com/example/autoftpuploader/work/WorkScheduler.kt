/*
 * Schedules UploadWorker and MediaTriggerWorker runs through WorkManager under fixed unique names,
 * so enqueuing again updates or replaces existing work instead of adding duplicates. Power-save
 * mode pairs a 15-minute periodic scan with a chain of media-content-triggered workers that
 * alternate between two unique names. Realtime backup cancels that chain and keeps only an hourly
 * periodic scan. Event and manual scans are one-time requests, and all upload requests except
 * manual sync share constraints derived from AppSettings. The cancel methods nest: cancelAll
 * includes cancelScheduledMonitoring, which includes cancelPowerSaveScheduling.
 */
package com.example.autoftpuploader.work

import android.content.Context
import android.provider.MediaStore
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.autoftpuploader.data.AppSettings
import java.util.concurrent.TimeUnit

object WorkScheduler {
    const val KEY_MANUAL_SYNC = "manual_sync"
    /**
     * Input key holding a trigger request's generation; rescheduleMediaTrigger takes that value
     * back as currentGeneration and enqueues under the other name.
     */
    const val KEY_MEDIA_TRIGGER_GENERATION = "media_trigger_generation"

    private const val UNIQUE_EVENT_SCAN = "event_upload_scan"
    private const val UNIQUE_PERIODIC_SCAN = "periodic_upload_scan"
    private const val UNIQUE_MANUAL_SCAN = "manual_upload_scan"
    private const val UNIQUE_MEDIA_TRIGGER_A = "media_content_trigger_a"
    private const val UNIQUE_MEDIA_TRIGGER_B = "media_content_trigger_b"

    fun startPowerSaveMode(context: Context, settings: AppSettings) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work; UPDATE changes
        // the existing periodic request's spec in place rather than cancelling and restarting it.
        val periodicWork = PeriodicWorkRequestBuilder<UploadWorker>(
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(uploadConstraints(settings))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_SCAN,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicWork
        )
        // Starts the trigger chain at generation 0 and cancels generation 1, so entering
        // power-save mode again leaves one active watcher.
        resetMediaTriggerChain(context, settings)
    }

    fun startRealtimeBackup(context: Context, settings: AppSettings) {
        val workManager = WorkManager.getInstance(context)
        // Both trigger names are cancelled, so after this call the hourly periodic scan is the
        // only recurring work this scheduler keeps.
        workManager.cancelUniqueWork(UNIQUE_MEDIA_TRIGGER_A)
        workManager.cancelUniqueWork(UNIQUE_MEDIA_TRIGGER_B)

        val periodicWork = PeriodicWorkRequestBuilder<UploadWorker>(1, TimeUnit.HOURS)
            .setConstraints(uploadConstraints(settings))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        workManager.enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_SCAN,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicWork
        )
    }

    fun enqueueEventScan(
        context: Context,
        settings: AppSettings,
        expedited: Boolean = false
    ) {
        val workBuilder = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(uploadConstraints(settings))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        // If the app's expedited quota is used up, the request runs as ordinary work instead of
        // being rejected.
        if (expedited) {
            workBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        // REPLACE cancels any pending or running event scan and starts this one, so a burst of
        // events collapses into one scan.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_EVENT_SCAN,
            ExistingWorkPolicy.REPLACE,
            workBuilder.build()
        )
    }

    fun enqueueManualSync(context: Context) {
        // Manual sync ignores the Wi-Fi, charging and battery settings and needs only some network
        // connection.
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(workDataOf(KEY_MANUAL_SYNC to true))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // APPEND_OR_REPLACE queues this scan after an unfinished manual scan; if the earlier one
        // failed or was cancelled, it is replaced rather than passing its failure on.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_MANUAL_SCAN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    fun rescheduleMediaTrigger(context: Context, settings: AppSettings, currentGeneration: Int) {
        // The generation flips, for example 0 becomes 1 and 1 becomes 0. The other name is not
        // cancelled because the calling worker may still be running under it. A negative input
        // such as -2 gives -1, which mediaTriggerName maps to the B name.
        enqueueMediaTriggerWorker(
            context = context,
            settings = settings,
            generation = (currentGeneration + 1) % 2,
            cancelOtherGeneration = false
        )
    }

    fun cancelPowerSaveScheduling(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(UNIQUE_PERIODIC_SCAN)
        workManager.cancelUniqueWork(UNIQUE_MEDIA_TRIGGER_A)
        workManager.cancelUniqueWork(UNIQUE_MEDIA_TRIGGER_B)
    }

    fun cancelScheduledMonitoring(context: Context) {
        cancelPowerSaveScheduling(context)
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_EVENT_SCAN)
    }

    fun cancelAll(context: Context) {
        cancelScheduledMonitoring(context)
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_MANUAL_SCAN)
    }

    private fun resetMediaTriggerChain(context: Context, settings: AppSettings) {
        enqueueMediaTriggerWorker(
            context = context,
            settings = settings,
            generation = 0,
            cancelOtherGeneration = true
        )
    }

    private fun enqueueMediaTriggerWorker(
        context: Context,
        settings: AppSettings,
        generation: Int,
        cancelOtherGeneration: Boolean
    ) {
        val workManager = WorkManager.getInstance(context)
        val uniqueName = mediaTriggerName(generation)
        if (cancelOtherGeneration) {
            // For generation 0 this cancels the B name, and for generation 1 the A name.
            workManager.cancelUniqueWork(mediaTriggerName((generation + 1) % 2))
        }

        val request = OneTimeWorkRequestBuilder<MediaTriggerWorker>()
            .setConstraints(mediaTriggerConstraints(settings))
            .setInputData(workDataOf(KEY_MEDIA_TRIGGER_GENERATION to generation))
            .build()

        // REPLACE on this name only drops an earlier request of the same generation; the worker
        // running under the other name is unaffected.
        workManager.enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    // Trigger workers alternate between two unique names so a running worker can enqueue its successor.
    private fun mediaTriggerName(generation: Int): String =
        if (generation % 2 == 0) UNIQUE_MEDIA_TRIGGER_A else UNIQUE_MEDIA_TRIGGER_B

    private fun uploadConstraints(settings: AppSettings): Constraints = baseConstraints(settings).build()

    private fun mediaTriggerConstraints(settings: AppSettings): Constraints {
        val builder = baseConstraints(settings).apply {
            // Content URI triggers can only be used on one-time work, which is why each trigger
            // worker must enqueue its successor. The true flag also fires on changes to descendant
            // URIs.
            addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
            addContentUriTrigger(MediaStore.Files.getContentUri("external"), true)
            // The worker starts once changes pause for 2 seconds, and at most 15 seconds after the
            // first change is observed.
            setTriggerContentUpdateDelay(2, TimeUnit.SECONDS)
            setTriggerContentMaxDelay(15, TimeUnit.SECONDS)
        }
        return builder.build()
    }

    /**
     * wifiOnly maps to UNMETERED, which any unmetered network satisfies, not only Wi-Fi.
     */
    private fun baseConstraints(settings: AppSettings): Constraints.Builder =
        Constraints.Builder()
            .setRequiredNetworkType(
                if (settings.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            .setRequiresCharging(settings.chargingOnly)
            .setRequiresBatteryNotLow(settings.pauseOnLowBattery)
}
