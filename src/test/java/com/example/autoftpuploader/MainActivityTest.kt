/*
 * Drives the real app through MainActivity's screen: MainViewModel, the repositories, WorkManager,
 * FileWatchService and a real FTP server on 127.0.0.1.
 */
package com.example.autoftpuploader

import android.app.NotificationManager
import android.content.Intent
import android.os.FileObserver
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.autoftpuploader.data.AppSettings
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.service.FileWatchService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * ActivityScenario launches the activity itself, so the rule only has to find its Compose
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val server = TestFtpServer()
    private val folder = newFolder()
    private lateinit var workManager: WorkManager
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // This must run before the activity builds its view model, or the factory would hand over
        // the previous test's Application.
        forgetEarlierApplication()
        workManager = testWorkManager()
        grantAllFilesAccess(true)
    }

    @After fun tearDown() {
        // Guards tests that fail before launch ever assigns the scenario.
        if (::scenario.isInitialized) scenario.close()
        server.close()
        folder.deleteRecursively()
    }

    /**
     * Settings are saved before the activity starts, so the screen opens with them already loaded.
     */
    private fun launch(settings: AppSettings) {
        saveSettings(settings)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * onNodeWithText needs exactly one exact match. The click action is invoked directly rather
     * than through a simulated touch.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Substring match with no assertion, so it can be polled inside waitFor while the screen is
     * still changing.
     */
    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun saved() = runBlocking { app().settingsRepository.settingsFlow.first() }

    private fun uploaded(name: String, remote: String = "upload") = File(server.home, "$remote/$name").isFile

    /**
     * Network and battery conditions are turned off so nothing holds back the upload.
     */
    @Test fun typedSettingsAreSavedAndManualSyncUploadsAndShowsHistoryAndLog() {
        File(folder, "photo.jpg").writeText("jpeg")
        launch(AppSettings(wifiOnly = false, pauseOnLowBattery = false))
        compose.onNodeWithText("FTP 호스트").performTextReplacement(" 127.0.0.1 ")
        compose.onNodeWithText("포트").performTextReplacement(server.port.toString())
        compose.onNodeWithText("사용자 이름").performTextReplacement(TestFtpServer.USER)
        compose.onNodeWithText("비밀번호").performTextReplacement(TestFtpServer.PASSWORD)
        compose.onNodeWithText("원격 디렉터리").performTextReplacement(" /upload ")
        compose.onNodeWithText("감시할 로컬 폴더").performTextReplacement(folder.absolutePath)
        click("수동 동기화")

        waitFor(15_000) { uploaded("photo.jpg") }
        assertEquals("jpeg", File(server.home, "upload/photo.jpg").readText())
        val settings = saved()
        assertEquals("127.0.0.1", settings.host)
        assertEquals(server.port, settings.port)
        assertEquals("/upload", settings.remoteDirectory)
        // A manual sync saves the typed settings but leaves monitoring off.
        assertEquals(false, settings.monitoringActive)
        // "jpeg" is 4 bytes, which the history line shows. The bracketed name comes from the log
        // line.
        waitFor(5_000) { shows("photo.jpg (4 bytes)") && shows("[photo.jpg]") }

        // Clearing the log removes only log entries. The upload history stays on screen.
        click("로그 지우기")
        waitFor(5_000) { !shows("[photo.jpg]") }
        assertTrue(app().transferLogRepository.entriesFlow.value.isEmpty())
        assertTrue(shows("photo.jpg (4 bytes)"))
    }

    @Test fun connectionTestOpensPickerThatNavigatesAndSelects() {
        // Three folders under upload, with one nested level under camera, so the picker has
        // something to navigate into.
        File(server.home, "upload/camera/2026").mkdirs()
        File(server.home, "upload/docs").mkdirs()
        File(server.home, "upload/parent").mkdirs()
        launch(server.settings(folder))
        click("원격 폴더 선택")
        // Opening the picker before any connection test only shows a message.
        waitFor(5_000) { shows("먼저 연결 테스트를 실행하세요.") }

        click("연결 테스트")
        waitFor(15_000) { shows("연결 성공: /upload") && shows("docs") && shows("parent") }
        click("camera")
        waitFor(15_000) { shows("/upload/camera") && shows("2026") }
        // "../" goes back up, and the upload folder's entries appear again.
        click("../")
        waitFor(15_000) { shows("docs") }
        click("camera")
        waitFor(15_000) { shows("2026") }
        click("Usar esta carpeta")
        waitFor(5_000) { shows("원격 디렉터리를 선택했습니다: /upload/camera") }
        // After selection the remote directory field holds the picked path.
        compose.onNodeWithText("/upload/camera").assertExists()
    }

    @Test fun wrongPasswordReportsConnectionFailure() {
        launch(server.settings(folder).copy(password = "wrong"))
        click("연결 테스트")
        waitFor(15_000) { shows("연결 실패: FTP 로그인 실패") }
    }

    @Test fun powerSaveMonitoringStartsWorkAndStopCancelsIt() {
        File(folder, "old.txt").writeText("old")
        // onlyNewFiles is false so the file that already exists is uploaded as soon as monitoring
        // starts.
        launch(server.settings(folder).copy(onlyNewFiles = false))
        click("저장 후 감시 시작")

        waitFor(15_000) { uploaded("old.txt") }
        val started = saved()
        assertTrue(started.monitoringActive)
        assertTrue(started.watchStartedAt > 0)
        waitFor(5_000) { shows("상태: 감시 중 (초절전 모드)") }
        assertEquals(
            WorkInfo.State.ENQUEUED,
            workManager.getWorkInfosForUniqueWork("media_content_trigger_a").get().single().state,
        )

        click("감시 중지")
        waitFor(5_000) { shows("상태: 감시 중지됨") }
        assertEquals(false, saved().monitoringActive)
        // Stopping cancels the periodic scan work.
        assertTrue(workManager.getWorkInfosForUniqueWork("periodic_upload_scan").get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test fun realtimeMonitoringStartsWatchServiceThatScansAtOnceAndOnFileEvents() {
        launch(server.settings(folder).copy(onlyNewFiles = false, monitoringMode = MonitoringMode.REALTIME))
        File(folder, "live.txt").writeText("live")
        click("저장 후 감시 시작")
        waitFor(5_000) { shows("상태: 감시 중 (실시간 모드)") }

        // Robolectric only records the start request without creating the service, so the test
        // builds the service itself from that same intent.
        val intent: Intent = shadowOf(app()).nextStartedService
        assertEquals(FileWatchService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(FileWatchService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(FileWatchService.isRunning)
        waitFor(15_000) { uploaded("live.txt") }
        // The foreground notification's content text is the watched folder's path.
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(folder.absolutePath, shadowOf(notification).contentText)
        waitFor(5_000) { shows("실시간 감시 서비스 실행 중") }

        // Robolectric's FileObserver delivers no CLOSE_WRITE, so the event is handed to the service's observer.
        File(folder, "next.txt").writeText("next")
        // Reads the service's private field by the name fileObserver. Renaming that field breaks
        // this test.
        val observer = FileWatchService::class.java.getDeclaredField("fileObserver").apply { isAccessible = true }.get(service)
        (observer as FileObserver).onEvent(FileObserver.CLOSE_WRITE, "next.txt")
        // Advances the main looper's clock by 1.5 seconds so that main-thread tasks posted with a
        // delay after the event get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        waitFor(15_000) { uploaded("next.txt") }
        // onDestroy is called directly, and it clears the running flag.
        service.onDestroy()
        assertTrue(!FileWatchService.isRunning)
    }

    @Test fun permissionRowsFollowTheRealPermissionState() {
        grantAllFilesAccess(false)
        launch(server.settings(folder))
        assertTrue(shows("파일 접근: 허용 안 됨"))
        assertTrue(shows("배터리 최적화 제외: 허용 안 됨"))
        click("저장 후 감시 시작")
        // Starting is refused while file access is missing.
        waitFor(5_000) { shows("파일 접근 권한을 먼저 허용하세요.") }

        grantAllFilesAccess(true)
        shadowOf(app().getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app().packageName, true)
        // Stepping down to STARTED triggers onPause, and going back to RESUMED triggers onResume,
        // which is where the screen re-reads the permission state.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(5_000) { shows("파일 접근: 허용됨") && shows("배터리 최적화 제외: 허용됨") }
    }
}
