/*
 * On device boot, reads the saved settings once and, when monitoring is active, restores it in the
 * saved mode. Realtime mode schedules the realtime backup work and tries to start the foreground
 * watch service, and it falls back to power-save scheduling if that start throws. Power-save mode
 * only reschedules. Each outcome is written to the transfer log through recordLog. The work runs
 * on an IO coroutine under goAsync, so the broadcast stays open until finish is called.
 */
package com.example.autoftpuploader.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.autoftpuploader.AutoFtpApplication
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.service.FileWatchService
import com.example.autoftpuploader.work.WorkScheduler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // The finally block must call finish on every path, including the early return when
        // monitoring is off, or the broadcast stays pending.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appContainer = context.applicationContext as AutoFtpApplication
                // first takes only the current settings value and then stops collecting, so this
                // read completes instead of suspending forever.
                val settings = appContainer.settingsRepository.settingsFlow.first()
                if (!settings.monitoringActive) return@launch

                when (settings.monitoringMode) {
                    MonitoringMode.REALTIME -> {
                        WorkScheduler.startRealtimeBackup(context, settings)
                        // Any exception from start is captured here rather than ending the
                        // coroutine, so the else branch can switch modes and log the failure.
                        val foregroundStarted = runCatching {
                            FileWatchService.start(context, settings.localFolderPath)
                        }
                        if (foregroundStarted.isSuccess) {
                            appContainer.recordLog(
                                TransferLogLevel.INFO,
                                "재부팅 후 실시간 감시 서비스를 시작했습니다.",
                            )
                        } else {
                            WorkScheduler.startPowerSaveMode(context, settings)
                            appContainer.recordLog(
                                TransferLogLevel.WARNING,
                                "재부팅 후 실시간 서비스를 시작할 수 없어 초절전 감시로 전환했습니다: " +
                                    (
                                        foregroundStarted.exceptionOrNull()?.message
                                            ?: foregroundStarted.exceptionOrNull()?.javaClass?.simpleName
                                    ),
                            )
                        }
                    }

                    MonitoringMode.POWER_SAVE -> {
                        WorkScheduler.startPowerSaveMode(context, settings)
                        appContainer.recordLog(
                            TransferLogLevel.INFO,
                            "재부팅 후 초절전 감시를 다시 예약했습니다.",
                        )
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun AutoFtpApplication.recordLog(
        level: TransferLogLevel,
        message: String,
    ) {
        try {
            transferLogRepository.record(
                TransferLogEntry(
                    timestamp = System.currentTimeMillis(),
                    level = level,
                    message = message,
                ),
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation still propagates. Kotlin's coroutine
            // CancellationException is this same JVM class, and the broad catch below would
            // otherwise absorb it.
            throw cancellation
        } catch (_: Exception) {
            // Boot handling must not fail because logging failed.
        }
    }
}
