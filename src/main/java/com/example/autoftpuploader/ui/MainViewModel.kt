/*
 * Drives the main screen by merging stored settings, upload history, transfer log entries and the
 * watch service's running flag into one MainUiState flow. One-off user messages go out on a
 * separate buffered flow. Edits go into a draft copy of the settings, which is saved only when
 * monitoring starts or a manual sync is requested. Remote browsing needs a successful connection
 * test on the current draft, and any change to the connection fields clears that verification and
 * cancels a running listing. Starting monitoring saves first, then chooses WorkScheduler and
 * FileWatchService calls by mode, falling back to power-save scheduling if the realtime service
 * fails to start.
 */
package com.example.autoftpuploader.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autoftpuploader.AutoFtpApplication
import com.example.autoftpuploader.data.AppSettings
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.ftp.FtpConnectionConfig
import com.example.autoftpuploader.ftp.FtpUploader
import com.example.autoftpuploader.service.FileWatchService
import com.example.autoftpuploader.util.PermissionUtils
import com.example.autoftpuploader.work.WorkScheduler
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Resolved on each access through the generic getApplication, which casts to
     * AutoFtpApplication to reach the repositories collected in init.
     */
    private val app: AutoFtpApplication
        get() = getApplication()

    /**
     * Every change goes through update, so coroutines that touch different fields do not overwrite
     * each other's writes.
     */
    private val mutableUiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = mutableUiState.asStateFlow()

    /**
     * There is no replay, so a message sent while nothing collects is not seen later. The buffer
     * of 4 lets tryEmit in sendMessage succeed without suspending while a collector is slow.
     */
    private val mutableMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = mutableMessages.asSharedFlow()

    private val ftpUploader = FtpUploader()
    /**
     * Stops a second start while a restart launched by resumeRealtimeServiceIfNeeded is still
     * pending. It is read and written only from viewModelScope, which runs on the main thread.
     */
    private var realtimeRestartInProgress = false
    /**
     * Allows one directory listing at a time. It is cancelled when a new listing starts, when the
     * browser closes, or when connection fields change.
     */
    private var remoteBrowserJob: Job? = null

    init {
        viewModelScope.launch {
            // The draft is taken from storage only on the first emission. Later emissions refresh
            // persisted but keep the user's unsaved edits, because draftLoaded is already true.
            app.settingsRepository.settingsFlow.collect { settings ->
                mutableUiState.update { state ->
                    state.copy(
                        draft = if (state.draftLoaded) state.draft else settings,
                        persisted = settings,
                        draftLoaded = true,
                    )
                }
                // Every settings emission re-checks whether realtime monitoring should be running,
                // so a stored active realtime setup brings the service back once the view model
                // exists.
                resumeRealtimeServiceIfNeeded()
            }
        }

        viewModelScope.launch {
            app.uploadHistoryRepository.recordsFlow.collect { records ->
                mutableUiState.update { state -> state.copy(recentUploads = records) }
            }
        }

        viewModelScope.launch {
            app.transferLogRepository.entriesFlow.collect { entries ->
                mutableUiState.update { state -> state.copy(transferLog = entries) }
            }
        }

        viewModelScope.launch {
            // Keeps running in step with the service. refreshPermissions also samples isRunning
            // directly.
            FileWatchService.isRunningFlow.collect { running ->
                mutableUiState.update { state -> state.copy(realtimeServiceRunning = running) }
            }
        }

        // Permission states are not observed. They are only read here and whenever
        // refreshPermissions or resumeRealtimeServiceIfNeeded is called.
        refreshPermissions()
    }

    /**
     * Samples the three permission checks and the service flag in a single state update.
     */
    fun refreshPermissions() {
        val appContext = getApplication<Application>()
        mutableUiState.update { state ->
            state.copy(
                hasStoragePermission = PermissionUtils.hasStoragePermission(appContext),
                hasNotificationPermission = PermissionUtils.hasNotificationPermission(appContext),
                batteryOptimizationIgnored = PermissionUtils.isIgnoringBatteryOptimizations(appContext),
                realtimeServiceRunning = FileWatchService.isRunning,
            )
        }
    }

    /**
     * Decides from persisted settings, not the draft, so unsaved edits never start the service.
     * All four conditions must hold.
     */
    fun resumeRealtimeServiceIfNeeded() {
        refreshPermissions()
        val persisted = mutableUiState.value.persisted
        if (
            persisted.monitoringActive &&
            persisted.monitoringMode == MonitoringMode.REALTIME &&
            !FileWatchService.isRunning &&
            !realtimeRestartInProgress
        ) {
            realtimeRestartInProgress = true
            viewModelScope.launch {
                // runCatching absorbs a start failure, and backup work is scheduled only when the
                // start succeeded. The flag is cleared either way, so a later call can try again.
                val result = runCatching { FileWatchService.start(getApplication(), persisted.localFolderPath) }
                if (result.isSuccess) {
                    WorkScheduler.startRealtimeBackup(getApplication(), persisted)
                }
                realtimeRestartInProgress = false
            }
        }
    }

    /**
     * Compares the connection configs built before and after the transform. For example, editing
     * only remoteDirectory keeps the verification and browser, while changing the port from 21 to
     * 2121 clears both and cancels any listing.
     */
    fun updateDraft(transform: (AppSettings) -> AppSettings) {
        val current = mutableUiState.value
        val updated = transform(current.draft)
        val connectionChanged = updated.toConnectionConfig() != current.draft.toConnectionConfig()
        if (connectionChanged) {
            remoteBrowserJob?.cancel()
            remoteBrowserJob = null
        }
        mutableUiState.update { state ->
            state.copy(
                draft = updated,
                connectionVerified = if (connectionChanged) false else state.connectionVerified,
                remoteBrowser = if (connectionChanged) null else state.remoteBrowser,
            )
        }
    }

    fun testConnection() {
        val settings = mutableUiState.value.draft
        if (settings.host.isBlank()) {
            sendMessage("FTP 호스트를 먼저 입력하세요.")
            return
        }
        if (settings.port !in 1..65535) {
            sendMessage("FTP 포트는 1~65535 범위여야 합니다.")
            return
        }
        // This check comes after validation, so bad input still gets a message even while a test
        // is running.
        if (mutableUiState.value.testingConnection) return

        mutableUiState.update { state -> state.copy(testingConnection = true) }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Uses the draft captured before launch, so edits made during the test do not
                    // affect it.
                    ftpUploader.testConnection(settings.toConnectionConfig(), settings.remoteDirectory)
                }
            }

            // Cleared before the result is handled, so a new test can begin on both success and
            // failure.
            mutableUiState.update { state -> state.copy(testingConnection = false) }
            result.onSuccess { message ->
                sendMessage(message)
                logTransferEvent(TransferLogLevel.SUCCESS, message)
                // A connection field edited during the test cleared the verification, which this
                // success must not restore for the untested connection.
                if (mutableUiState.value.draft.toConnectionConfig() != settings.toConnectionConfig()) return@onSuccess
                mutableUiState.update { state -> state.copy(connectionVerified = true) }
                // connectionVerified must be set first, because browseRemoteDirectory re-reads the
                // state and refuses to run without it.
                browseRemoteDirectory(settings.remoteDirectory)
            }.onFailure { throwable ->
                mutableUiState.update { state -> state.copy(connectionVerified = false, remoteBrowser = null) }
                // Falls back to the exception's class name when it has no message.
                val message = throwable.message ?: throwable.javaClass.simpleName
                sendMessage("연결 실패: $message")
                logTransferEvent(TransferLogLevel.ERROR, "연결 테스트 실패: $message")
            }
        }
    }

    /**
     * Replaces any earlier browser state with a fresh one at path, loading and with no entries or
     * error, before the listing job starts.
     */
    fun browseRemoteDirectory(path: String) {
        val settings = mutableUiState.value.draft
        if (settings.host.isBlank()) {
            sendMessage("FTP 호스트를 먼저 입력하세요.")
            return
        }
        if (!mutableUiState.value.connectionVerified) {
            sendMessage("먼저 연결 테스트를 실행하세요.")
            return
        }
        mutableUiState.update { state ->
            state.copy(
                remoteBrowser = RemoteBrowserState(
                    currentPath = path,
                    loading = true,
                ),
            )
        }
        loadRemoteDirectory(settings, path)
    }

    fun selectCurrentRemoteDirectory() {
        val browser = mutableUiState.value.remoteBrowser ?: return
        // A blank current path is stored as the root "/".
        val selected = browser.currentPath.ifBlank { "/" }
        // remoteDirectory is not part of the connection config, so this edit keeps
        // connectionVerified. The browser is then closed explicitly.
        updateDraft { it.copy(remoteDirectory = selected) }
        closeRemoteDirectoryBrowser()
        sendMessage("원격 디렉터리를 $selected 로 설정했습니다.")
        logTransferEvent(TransferLogLevel.INFO, "원격 디렉터리를 선택했습니다: $selected")
    }

    fun clearTransferLog() {
        viewModelScope.launch {
            app.transferLogRepository.clear()
        }
    }

    fun closeRemoteDirectoryBrowser() {
        remoteBrowserJob?.cancel()
        remoteBrowserJob = null
        mutableUiState.update { state -> state.copy(remoteBrowser = null) }
    }

    /**
     * Cancelling the previous job first means only the most recently requested path can write its
     * result.
     */
    private fun loadRemoteDirectory(settings: AppSettings, path: String) {
        remoteBrowserJob?.cancel()
        remoteBrowserJob = viewModelScope.launch {
            // The listing runs on the IO dispatcher. Ordinary failures become an error on
            // the browser, while cancellation is rethrown.
            val listing = try {
                withContext(Dispatchers.IO) {
                    ftpUploader.listDirectories(settings.toConnectionConfig(), path)
                }
            } catch (e: CancellationException) {
                // A cancelled listing ends without reporting an error to the browser.
                throw e
            } catch (e: Exception) {
                // If the browser was closed meanwhile, remoteBrowser is null and the state is
                // returned unchanged, so a late failure does not reopen it.
                mutableUiState.update { state ->
                    val browser = state.remoteBrowser ?: return@update state
                    state.copy(
                        remoteBrowser = browser.copy(
                            loading = false,
                            error = e.message ?: "원격 폴더를 읽을 수 없습니다.",
                        ),
                    )
                }
                return@launch
            }
            // Same null guard as the error path. currentPath takes the path reported in the
            // listing, which may differ from the requested path.
            mutableUiState.update { state ->
                val browser = state.remoteBrowser ?: return@update state
                state.copy(
                    remoteBrowser = browser.copy(
                        currentPath = listing.path,
                        directories = listing.directories,
                        loading = false,
                        error = null,
                    ),
                )
            }
        }
    }

    /**
     * Validates the draft, saves it with monitoringActive set, then starts the work for the chosen
     * mode.
     */
    fun saveAndStartMonitoring() {
        val settings = mutableUiState.value.draft
        val error = validateSettings(settings)
        if (error != null) {
            sendMessage(error)
            return
        }
        viewModelScope.launch {
            val persisted = mutableUiState.value.persisted
            // The existing start time is kept only if monitoring was active with a positive start
            // time on the same local folder. For example, an active watch started at 1000 on the
            // same folder keeps 1000, while a new folder or a restart after stopping uses the
            // current time.
            val savedSettings = settings.copy(
                monitoringActive = true,
                watchStartedAt = if (
                    persisted.monitoringActive &&
                    persisted.watchStartedAt > 0L &&
                    persisted.localFolderPath == settings.localFolderPath
                ) {
                    persisted.watchStartedAt
                } else {
                    System.currentTimeMillis()
                },
            )
            // Written to storage and to both draft and persisted before any service or work call
            // is made.
            app.settingsRepository.save(savedSettings)
            mutableUiState.update { state ->
                state.copy(
                    draft = savedSettings,
                    persisted = savedSettings,
                )
            }

            var realtimeServiceError: String? = null
            // The when covers both modes. Power-save mode stops the realtime service, and realtime
            // mode schedules backup work before starting the service.
            when (savedSettings.monitoringMode) {
                MonitoringMode.POWER_SAVE -> {
                    FileWatchService.stop(getApplication())
                    WorkScheduler.startPowerSaveMode(getApplication(), savedSettings)
                }
                MonitoringMode.REALTIME -> {
                    WorkScheduler.startRealtimeBackup(getApplication(), savedSettings)
                    val startResult = runCatching {
                        FileWatchService.start(getApplication(), savedSettings.localFolderPath)
                    }
                    if (startResult.isFailure) {
                        // If the realtime service cannot start, power-save scheduling is added.
                        // The reason shown falls back to a fixed text when the exception has no
                        // message.
                        WorkScheduler.startPowerSaveMode(getApplication(), savedSettings)
                        realtimeServiceError = startResult.exceptionOrNull()?.message
                            ?: "시스템 제한"
                    }
                }
            }
            // Used only in the log line below.
            val modeName = if (savedSettings.monitoringMode == MonitoringMode.POWER_SAVE) {
                "초절전 모드"
            } else {
                "실시간 모드"
            }
            logTransferEvent(
                TransferLogLevel.INFO,
                "감시 시작: $modeName · 서버 ${savedSettings.host}:${savedSettings.port}${savedSettings.remoteDirectory} · 폴더 ${savedSettings.localFolderPath}",
            )
            // A failed realtime start gets a warning message and log entry, and success gets the
            // plain confirmation.
            if (realtimeServiceError != null) {
                sendMessage("실시간 서비스 시작 실패($realtimeServiceError): 초절전 백업 감시로 시작했습니다.")
                logTransferEvent(
                    TransferLogLevel.WARNING,
                    "실시간 서비스 시작 실패($realtimeServiceError): 초절전 백업 감시로 전환했습니다.",
                )
            } else {
                sendMessage("설정을 저장하고 감시를 시작했습니다.")
            }
        }
    }

    fun stopMonitoring() {
        viewModelScope.launch {
            // Built from persisted rather than the draft, so unsaved draft edits are not written.
            // The draft only gets monitoringActive cleared.
            val stopped = mutableUiState.value.persisted.copy(monitoringActive = false)
            app.settingsRepository.save(stopped)
            mutableUiState.update { state ->
                state.copy(
                    draft = state.draft.copy(monitoringActive = false),
                    persisted = stopped,
                )
            }
            // Scheduled work is cancelled and the service stopped only after the inactive settings
            // are saved.
            WorkScheduler.cancelAll(getApplication())
            FileWatchService.stop(getApplication())
            sendMessage("감시를 중지했습니다.")
            logTransferEvent(TransferLogLevel.INFO, "감시를 중지했습니다.")
        }
    }

    fun runManualSync() {
        val settings = mutableUiState.value.draft
        val error = validateSettings(settings)
        if (error != null) {
            sendMessage(error)
            return
        }
        viewModelScope.launch {
            val persisted = mutableUiState.value.persisted
            // The draft's settings are saved, but the stored monitoringActive and watchStartedAt
            // are kept. A manual sync therefore neither starts nor stops monitoring, nor resets
            // the start time.
            val saved = settings.copy(
                monitoringActive = persisted.monitoringActive,
                watchStartedAt = persisted.watchStartedAt,
            )
            app.settingsRepository.save(saved)
            mutableUiState.update { it.copy(draft = saved, persisted = saved) }
            WorkScheduler.enqueueManualSync(getApplication())
            sendMessage("수동 동기화를 시작했습니다. 네트워크 연결 후 즉시 실행됩니다.")
            logTransferEvent(TransferLogLevel.INFO, "수동 동기화를 요청했습니다. 네트워크 연결 시 기존 파일을 포함해 미전송 파일을 모두 업로드합니다.")
        }
    }

    /**
     * Checks run in order and the first failure is returned. For example, a blank host together
     * with a missing folder reports the host. The permission check uses the cached flag from
     * refreshPermissions.
     */
    private fun validateSettings(settings: AppSettings): String? {
        if (!mutableUiState.value.hasStoragePermission) return "파일 접근 권한을 먼저 허용하세요."
        if (settings.host.isBlank()) return "FTP 호스트를 입력하세요."
        if (settings.port !in 1..65535) return "FTP 포트는 1~65535 범위여야 합니다."
        // Rejects ".." anywhere in the text, including inside a name such as "a..b".
        if (settings.remoteDirectory.contains("..")) return "원격 디렉터리에는 .. 을 사용할 수 없습니다."
        if (settings.localFolderPath.isBlank()) return "감시할 로컬 폴더를 입력하세요."
        // Only checks that the path is an existing directory on this device at the moment of
        // validation.
        if (!File(settings.localFolderPath).isDirectory) return "감시할 로컬 폴더가 존재하지 않습니다."
        return null
    }

    /**
     * Trimming the host means that "host " and "host" build equal configs, so whitespace alone
     * does not count as a connection change in updateDraft.
     */
    private fun AppSettings.toConnectionConfig(): FtpConnectionConfig {
        return FtpConnectionConfig(
            host = host.trim(),
            port = port,
            username = username,
            password = password,
            passiveMode = passiveMode,
        )
    }

    /**
     * tryEmit does not suspend, so this can be called from plain functions as well as from
     * coroutines.
     */
    private fun sendMessage(message: String) {
        mutableMessages.tryEmit(message)
    }

    private fun logTransferEvent(
        level: TransferLogLevel,
        message: String,
        fileName: String? = null,
    ) {
        // Fire and forget. The new entry reaches transferLog through the entriesFlow collector in
        // init, not directly.
        viewModelScope.launch {
            app.transferLogRepository.record(
                TransferLogEntry(
                    timestamp = System.currentTimeMillis(),
                    level = level,
                    message = message,
                    fileName = fileName,
                ),
            )
        }
    }
}
