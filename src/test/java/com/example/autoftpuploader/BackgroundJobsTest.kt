/*
 * The jobs that run without the screen: UploadWorker's retry and permission rules, the boot
 * receiver, the media trigger, the foreground service's time-limit fallback, and the sync engine's rules.
 */
package com.example.autoftpuploader

import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.receiver.BootCompletedReceiver
import com.example.autoftpuploader.service.FileWatchService
import com.example.autoftpuploader.work.WorkScheduler
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * JUnit creates a new instance for each test, so each test gets its own FTP server and temporary
 * watched folder.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * The server starts listening as soon as the field is built, which happens before setUp runs.
     */
    private val server = TestFtpServer()
    private val folder = newFolder()
    private lateinit var workManager: WorkManager

    /**
     * Every test starts with a fresh WorkManager and with all-files access granted. Tests that
     * need access refused revoke it themselves.
     */
    @Before fun setUp() {
        workManager = testWorkManager()
        grantAllFilesAccess(true)
    }

    @After fun tearDown() {
        server.close()
        folder.deleteRecursively()
    }

    /**
     * Matches a substring of any entry currently in the log, without waiting.
     */
    private fun logged(text: String) = app().transferLogRepository.entriesFlow.value.any { text in it.message }

    /**
     * single() throws if the unique work name has no entry or more than one.
     */
    private fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().single()

    /**
     * onlyNewFiles is false so the file written beforehand counts. The wrong password makes the
     * login fail.
     */
    @Test fun failedLoginMakesUploadWorkerRetryWithTheMessageLogged() {
        File(folder, "a.txt").writeText("a")
        val settings = server.settings(folder).copy(password = "wrong", monitoringActive = true, onlyNewFiles = false)
        saveSettings(settings)
        WorkScheduler.enqueueEventScan(app(), settings)
        // A retried run comes back with a higher attempt count instead of finishing.
        waitFor { state("event_upload_scan").runAttemptCount >= 1 && logged("FTP 로그인 실패") }
        // A run that is not finished is still enqueued, running or blocked, which means a retry is
        // pending rather than a final failure.
        assertFalse(state("event_upload_scan").state.isFinished)
    }

    /**
     * Without file access the worker ends as SUCCEEDED rather than failed or retried. It logs the
     * reason and uploads nothing.
     */
    @Test fun uploadWorkerSkipsWithoutStoragePermission() {
        grantAllFilesAccess(false)
        File(folder, "a.txt").writeText("a")
        val settings = server.settings(folder).copy(monitoringActive = true, onlyNewFiles = false)
        saveSettings(settings)
        WorkScheduler.enqueueEventScan(app(), settings)
        waitFor { state("event_upload_scan").state == WorkInfo.State.SUCCEEDED }
        assertTrue(logged("파일 접근 권한이 없어"))
        assertFalse(File(server.home, "upload/a.txt").exists())
    }

    @Test fun bootRestoresPowerSaveMonitoring() {
        saveSettings(server.settings(folder).copy(monitoringActive = true))
        // setClass makes the broadcast explicit, so it reaches BootCompletedReceiver directly.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootCompletedReceiver::class.java))
        waitFor { logged("재부팅 후 초절전 감시를 다시 예약했습니다.") }
        // The saved settings leave the monitoring mode at its default, and the boot path schedules
        // the first media trigger.
        assertEquals(WorkInfo.State.ENQUEUED, state("media_content_trigger_a").state)
    }

    @Test fun mediaTriggerScansAndRegistersItsSuccessor() {
        val settings = server.settings(folder).copy(monitoringActive = true, onlyNewFiles = false)
        saveSettings(settings)
        WorkScheduler.rescheduleMediaTrigger(app(), settings, 1)
        File(folder, "new.jpg").writeText("new")
        // JobScheduler would start it when the media store changes; Robolectric runs no jobs.
        (workManager as WorkManagerImpl).startWork(StartStopToken(WorkGenerationalId(state("media_content_trigger_a").id.toString(), 0)))
        waitFor { File(server.home, "upload/new.jpg").isFile }
        assertEquals(WorkInfo.State.SUCCEEDED, state("media_content_trigger_a").state)
        // Once the first trigger succeeds, its successor is registered under the other unique
        // name.
        assertEquals(WorkInfo.State.ENQUEUED, state("media_content_trigger_b").state)
    }

    @Test fun serviceTimeLimitFallsBackToPowerSave() {
        saveSettings(server.settings(folder).copy(monitoringActive = true, monitoringMode = MonitoringMode.REALTIME))
        val service = Robolectric.buildService(FileWatchService::class.java).create().get()
        // The foreground service timeout callback is called directly with the data-sync type.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The work is scheduled right after the log entry is written, so wait for both.
        waitFor { logged("초절전 백업 감시로 전환합니다.") && workManager.getWorkInfosForUniqueWork("media_content_trigger_a").get().isNotEmpty() }
        assertEquals(WorkInfo.State.ENQUEUED, state("media_content_trigger_a").state)
    }

    @Test fun syncEngineUploadsOnlyNewFilesOnceAndLogsServerRefusals() = runBlocking {
        val old = File(folder, "old.txt").apply { writeText("old"); setLastModified(1_000L) }
        val engine = app().uploadSyncEngine
        // watchStartedAt lies one minute ahead and old.txt dates from 1_000 ms, so the file counts
        // as existing. Plain runs skip it, and runs with includeExisting pick it up.
        val settings = server.settings(folder).copy(watchStartedAt = System.currentTimeMillis() + 60_000)
        val skipped = engine.synchronize(settings)
        assertEquals(1, skipped.scannedCount)
        assertEquals(0, skipped.eligibleCount)

        val first = engine.synchronize(settings, includeExisting = true)
        assertEquals(1, first.uploadedCount)
        assertEquals("old", File(server.home, "upload/old.txt").readText())
        // An unchanged file that was already uploaded is no longer eligible.
        assertEquals(0, engine.synchronize(settings, includeExisting = true).eligibleCount)

        // Changing the content makes the file eligible again.
        old.writeText("changed")
        TestFtpServer(writable = false).use { readOnly ->
            File(readOnly.home, "upload").mkdirs()
            val refused = engine.synchronize(readOnly.settings(folder), includeExisting = true)
            assertEquals(1, refused.failureCount)
            assertTrue(refused.retryableFailure)
        }
        assertTrue(app().transferLogRepository.entriesFlow.value.any {
            it.level == TransferLogLevel.ERROR && it.fileName == "old.txt" && it.message.startsWith("업로드 실패: 서버 응답 550")
        })

        // A missing watched folder is reported as a failure that retrying cannot help.
        val missing = engine.synchronize(settings.copy(localFolderPath = File(folder, "none").path))
        assertFalse(missing.retryableFailure)
        assertTrue(logged("감시 폴더가 존재하지 않습니다"))
    }
}
