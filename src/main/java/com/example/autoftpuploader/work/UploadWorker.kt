/*
 * Runs one upload sync pass. It exits early with success when monitoring is off and the run isn't
 * manual, when storage permission is missing or when the host is blank, logging the last two
 * cases. The sync runs under the shared UploadExecutionGate mutex, so passes that take it never
 * overlap, and a retryable failure asks WorkManager to retry.
 */
package com.example.autoftpuploader.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.autoftpuploader.AutoFtpApplication
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.sync.UploadExecutionGate
import com.example.autoftpuploader.util.PermissionUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

class UploadWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val app = applicationContext as AutoFtpApplication
        val settings = app.settingsRepository.settingsFlow.first()
        val manual = inputData.getBoolean(WorkScheduler.KEY_MANUAL_SYNC, false)
        if (!settings.monitoringActive && !manual) return Result.success()
        if (!PermissionUtils.hasStoragePermission(applicationContext)) {
            recordLog(app, TransferLogLevel.ERROR, "파일 접근 권한이 없어 업로드를 건너뜁니다.")
            // Returning success rather than retry stops WorkManager from rescheduling a run that
            // would skip again.
            return Result.success()
        }
        if (settings.host.isBlank()) {
            recordLog(app, TransferLogLevel.ERROR, "FTP 호스트가 비어 있어 업로드를 건너뜁니다.")
            return Result.success()
        }
        // 업로드 실행을 직렬화한다.
        val summary = UploadExecutionGate.mutex.withLock { app.uploadSyncEngine.synchronize(settings, manual) }
        // runAttemptCount starts at 0, so counts 0 to 2 may retry, while the run at count 3
        // returns success even if it still fails.
        return if (summary.retryableFailure && runAttemptCount < MAX_RETRY_COUNT) Result.retry() else Result.success()
    }

    private suspend fun recordLog(app: AutoFtpApplication, level: TransferLogLevel, message: String) {
        try {
            app.transferLogRepository.record(
                TransferLogEntry(System.currentTimeMillis(), level, message),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a stopped worker ends instead of the catch below
            // swallowing it.
            throw e
        } catch (e: Exception) {
            // 로그 기록 실패는 무시한다.
        }
    }

    private companion object {
        const val MAX_RETRY_COUNT = 3
    }
}
