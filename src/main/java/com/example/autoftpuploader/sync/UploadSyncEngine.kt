/*
 * Scans one local folder, uploads files that are not yet recorded as uploaded to an FTP server,
 * and returns counts as a SyncSummary. synchronize lists the folder's direct children, snapshots
 * each file, and asks UploadEligibilityDecider about each snapshot against the set of uploaded
 * keys. It sorts the eligible items oldest first and hands them to FtpUploader. Each successful
 * upload is written to upload history inside the callback, so later runs skip it. Every outcome
 * also goes to the transfer log through recordLog, which swallows its own errors. All work runs on
 * Dispatchers.IO.
 */
package com.example.autoftpuploader.sync

import com.example.autoftpuploader.data.AppSettings
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.data.TransferLogRepository
import com.example.autoftpuploader.data.UploadHistoryRepository
import com.example.autoftpuploader.data.UploadRecord
import com.example.autoftpuploader.ftp.FtpConnectionConfig
import com.example.autoftpuploader.ftp.FtpUploadItem
import com.example.autoftpuploader.ftp.FtpUploader
import com.example.autoftpuploader.ftp.UploadEligibilityDecider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * nowProvider supplies the timestamps for both history records and log entries, so a fixed clock
 * can be injected.
 */
class UploadSyncEngine(
    private val uploadHistoryRepository: UploadHistoryRepository,
    private val transferLogRepository: TransferLogRepository,
    private val ftpUploader: FtpUploader = FtpUploader(),
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {

    // With includeExisting true, the start time becomes 0 and the new-files-only filter is turned
    // off, so older files also qualify. Keys already uploaded are still excluded.
    suspend fun synchronize(
        settings: AppSettings,
        includeExisting: Boolean = false
    ): SyncSummary = withContext(Dispatchers.IO) {
        // These counters are declared outside the try so the catch branch can report how far the
        // scan got before an exception.
        var scanned = 0
        var eligible = 0
        val directory = File(settings.localFolderPath)
        // A missing path or a plain file is logged as an error, but the summary still has
        // retryableFailure false.
        if (!directory.isDirectory) {
            recordLog(TransferLogLevel.ERROR, "감시 폴더가 존재하지 않습니다: ${settings.localFolderPath}")
            return@withContext SyncSummary(
                scannedCount = 0,
                eligibleCount = 0,
                uploadedCount = 0,
                failureCount = 0,
                message = "감시 폴더가 존재하지 않습니다.",
                retryableFailure = false
            )
        }

        try {
            val uploadedKeys = uploadHistoryRepository.uploadedKeys()
            val startedAt = if (includeExisting) 0L else settings.watchStartedAt
            val onlyNew = if (includeExisting) false else settings.onlyNewFiles
            // listFiles returns null on an I/O error, and orEmpty turns that into zero files.
            // Subdirectories are skipped. Files whose snapshot is null are dropped before scanned
            // is incremented, so they are not counted.
            val candidates = directory.listFiles().orEmpty()
                .filter(File::isFile)
                .mapNotNull(LocalFileSnapshotter::snapshot)
                .mapNotNull { snapshot ->
                    scanned++
                    val decision = UploadEligibilityDecider.evaluate(
                        snapshot = snapshot,
                        uploadedKeys = uploadedKeys,
                        watchStartedAt = startedAt,
                        onlyNewFiles = onlyNew
                    )
                    // Each item carries the key from the decider, and that key is later stored in
                    // the history record.
                    if (decision.eligible) FtpUploadItem(snapshot, decision.key) else null
                }
                .sortedBy { it.snapshot.lastModified }
            eligible = candidates.size

            // An empty candidate list returns without opening any FTP connection.
            if (candidates.isEmpty()) {
                val filterDesc = if (onlyNew) ", 감시 시작 이후 신규 파일만 대상" else ""
                recordLog(TransferLogLevel.INFO, "업로드할 새 파일이 없습니다 (스캔 ${scanned}개$filterDesc)")
                return@withContext SyncSummary(
                    scannedCount = scanned,
                    eligibleCount = 0,
                    uploadedCount = 0,
                    failureCount = 0,
                    message = "업로드할 새 파일이 없습니다.",
                    retryableFailure = false
                )
            }

            // History is written per item as the uploader reports it done, not after the whole
            // batch finishes.
            val result = ftpUploader.uploadFiles(
                config = settings.toFtpConnectionConfig(),
                remoteDirectory = settings.remoteDirectory,
                items = candidates,
                onItemUploaded = { item ->
                    uploadHistoryRepository.recordUploaded(
                        UploadRecord(
                            key = item.key,
                            path = item.snapshot.path,
                            fileName = item.snapshot.fileName,
                            size = item.snapshot.size,
                            uploadedAt = nowProvider()
                        )
                    )
                    recordLog(TransferLogLevel.SUCCESS, "업로드 완료 (${item.snapshot.size} bytes)", item.snapshot.fileName)
                }
            )
            result.failures.forEach { failure ->
                recordLog(TransferLogLevel.ERROR, "업로드 실패: ${failure.message}", failure.item.snapshot.fileName)
            }

            // Only the first failure's message is included in the summary text. All failures are
            // still logged individually above.
            val message = if (result.failures.isEmpty()) {
                "${result.uploaded.size}개 파일 업로드 완료"
            } else {
                "${result.uploaded.size}개 업로드, ${result.failures.size}개 실패: ${result.failures.first().message}"
            }
            recordLog(
                if (result.failures.isEmpty()) TransferLogLevel.SUCCESS else TransferLogLevel.WARNING,
                "동기화 결과: ${result.uploaded.size}개 업로드, ${result.failures.size}개 실패 (스캔 ${scanned}개, 대상 ${eligible}개)"
            )
            return@withContext SyncSummary(
                scannedCount = scanned,
                eligibleCount = eligible,
                uploadedCount = result.uploaded.size,
                failureCount = result.failures.size,
                message = message,
                retryableFailure = result.failures.isNotEmpty()
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being turned into a failure
            // summary by the generic catch below.
            throw error
        } catch (error: Exception) {
            val message = error.message ?: "FTP 업로드 중 오류가 발생했습니다."
            recordLog(TransferLogLevel.ERROR, message)
            // uploadedCount is reported as 0 here, and failureCount is at least 1. For example, an
            // error before any candidate is counted gives 1 failure, while an error with 5
            // eligible files gives 5.
            return@withContext SyncSummary(
                scannedCount = scanned,
                eligibleCount = eligible,
                uploadedCount = 0,
                failureCount = eligible.coerceAtLeast(1),
                message = message,
                retryableFailure = true
            )
        }
    }

    // Logging problems must not change the sync result, so every exception except cancellation is
    // dropped.
    private suspend fun recordLog(level: TransferLogLevel, message: String, fileName: String? = null) {
        try {
            transferLogRepository.record(
                TransferLogEntry(
                    timestamp = nowProvider(),
                    level = level,
                    message = message,
                    fileName = fileName
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // 로그 기록 실패가 전체 동기화를 중단시키지 않도록 격리
        }
    }

    // Only the host is trimmed, so stray whitespace from input does not break the connection. The
    // other fields are passed through unchanged.
    private fun AppSettings.toFtpConnectionConfig(): FtpConnectionConfig = FtpConnectionConfig(
        host = host.trim(),
        port = port,
        username = username,
        password = password,
        passiveMode = passiveMode
    )
}
