/*
 * Runs a foreground service that watches one local folder for files that finish writing or are
 * moved in, and turns each burst of such events into a single background scan queued through
 * WorkScheduler. onStartCommand goes to the foreground at once, then reads the settings once and
 * checks three things: monitoring is active, the mode is REALTIME, and the folder exists. If any
 * check fails, it logs a warning and stops; otherwise it updates the notification, replaces the
 * observer and queues a first scan. Observer events pass through a debounced job, and each scan
 * re-checks that monitoring is still active. The companion publishes the running flag, which
 * onCreate sets and onDestroy clears.
 */
package com.example.autoftpuploader.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.FileObserver
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.autoftpuploader.AutoFtpApplication
import com.example.autoftpuploader.MainActivity
import com.example.autoftpuploader.R
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.TransferLogLevel
import com.example.autoftpuploader.work.WorkScheduler

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FileWatchService : Service() {

    /**
     * Coroutines run on the main thread. SupervisorJob keeps one failed job from cancelling the
     * others, and cancelling the scope in onDestroy also drops any pending debounce job.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var fileObserver: CloseWriteObserver? = null
    /**
     * Holds only the latest debounce job, so only the last event in a quiet window leads to a
     * scan.
     */
    private var pendingEventScanJob: Job? = null
    /**
     * FileObserver delivers events on its own thread, so this lock makes the cancel-and-replace of
     * pendingEventScanJob a single step.
     */
    private val eventScanLock = Any()

    override fun onCreate() {
        super.onCreate()
        _isRunning.value = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestedWatchPath = intent?.getStringExtra(EXTRA_WATCH_PATH).orEmpty()
        // The service must call startForeground soon after startForegroundService, so this runs
        // before any suspending work. A blank path shows the fallback text.
        startForegroundWithNotification(watchPath = requestedWatchPath)
        serviceScope.launch {
            val app = applicationContext as AutoFtpApplication
            val settings = app.settingsRepository.settingsFlow.first()
            // Example: if the extra is blank and the settings path is "/sdcard/Upload", that
            // settings folder is watched.
            val watchPath = requestedWatchPath.ifBlank { settings.localFolderPath }
            // The checks run in order, and the first one that fails supplies the logged reason.
            val unavailableReason = when {
                !settings.monitoringActive -> "감시가 중지된 상태입니다."
                settings.monitoringMode != MonitoringMode.REALTIME -> "실시간 모드가 아닙니다."
                !File(watchPath).isDirectory -> "감시 폴더가 존재하지 않습니다: $watchPath"
                else -> null
            }
            if (unavailableReason != null) {
                app.transferLogRepository.record(
                    TransferLogEntry(
                        timestamp = System.currentTimeMillis(),
                        level = TransferLogLevel.WARNING,
                        message = "실시간 감시 서비스를 시작하지 않았습니다. $unavailableReason"
                    )
                )
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since this one.
                stopSelf(startId)
                return@launch
            }
            // Posts the notification again so it shows the folder that was actually resolved.
            startForegroundWithNotification(watchPath = watchPath)
            startObserver(watchPath)
            // Queues a scan now, so files that were already in the folder are picked up without
            // waiting for an event.
            enqueueScanNow()
        }
        // If the system recreates the service, the intent can be null. The path is then empty and
        // falls back to the settings path.
        return START_STICKY
    }

    // When the foreground service hits its time limit, fall back to power-save monitoring.
    override fun onTimeout(startId: Int, fgsType: Int) {
        val app = applicationContext as AutoFtpApplication
        serviceScope.launch {
            try {
                val settings = app.settingsRepository.settingsFlow.first()
                if (settings.monitoringActive) {
                    app.transferLogRepository.record(
                        TransferLogEntry(
                            timestamp = System.currentTimeMillis(),
                            level = TransferLogLevel.WARNING,
                            message = "실시간 감시 서비스가 실행 시간 제한에 도달해 초절전 백업 감시로 전환합니다."
                        )
                    )
                    // This runs only while monitoring is still active; otherwise the service just
                    // stops.
                    WorkScheduler.startPowerSaveMode(applicationContext, settings)
                }
            } finally {
                // Runs in finally so the service stops even if reading settings or logging throws.
                stopSelf(startId)
            }
        }
    }

    override fun onDestroy() {
        _isRunning.value = false
        // Stops event delivery before the scope is cancelled.
        fileObserver?.stopWatching()
        fileObserver = null
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startObserver(watchPath: String) {
        // Stops any earlier observer first, so repeated start commands never leave two observers
        // running.
        fileObserver?.stopWatching()
        fileObserver = null
        val target = File(watchPath)
        // The folder can disappear between the earlier check and this line; in that case no
        // observer is set.
        if (!target.isDirectory) return
        fileObserver = CloseWriteObserver(target.absolutePath) {
            scheduleEventScan()
        }.also { it.startWatching() }
    }

    private fun enqueueScanNow() {
        serviceScope.launch {
            enqueueEventScanIfActive()
        }
    }

    // Debounces bursts of file events into a single scan.
    private fun scheduleEventScan() {
        synchronized(eventScanLock) {
            pendingEventScanJob?.cancel()
            pendingEventScanJob = serviceScope.launch {
                // Example: events at 0, 1000 and 2000 ms cancel each other's delays, so only the
                // last job runs, at 3500 ms.
                delay(EVENT_SCAN_DEBOUNCE_MS)
                enqueueEventScanIfActive()
            }
        }
    }

    private suspend fun enqueueEventScanIfActive() {
        val app = applicationContext as AutoFtpApplication
        // Settings are read again when the scan is queued, so turning monitoring off during the
        // debounce delay prevents the scan.
        val settings = app.settingsRepository.settingsFlow.first()
        if (!settings.monitoringActive) return
        WorkScheduler.enqueueEventScan(applicationContext, settings, expedited = true)
    }

    private fun startForegroundWithNotification(watchPath: String) {
        createNotificationChannel()
        val notification = buildNotification(watchPath)
        // From API 29 the data-sync service type is passed; older versions use the overload
        // without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(watchPath: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
        // notification is rebuilt.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val watchTarget = watchPath.ifBlank { "감시 폴더를 확인할 수 없습니다." }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_upload)
            .setContentTitle("FTP 자동 업로드 감시 중")
            .setContentText(watchTarget)
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun createNotificationChannel() {
        // This is called on every foreground start. Creating a channel with an existing ID updates
        // only its name and description, and leaves the user's importance setting unchanged.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private class CloseWriteObserver(
        path: String,
        private val onFileClosed: () -> Unit
    ) : FileObserver(path, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO) {
        override fun onEvent(event: Int, path: String?) {
            // Events without a file name, such as those for the watched folder itself, are
            // ignored.
            if (path.isNullOrBlank()) return
            // The event is tested with bit masks because it can carry extra flag bits. Either a
            // completed write or a moved-in file triggers the callback.
            if (event and FileObserver.CLOSE_WRITE != 0 || event and FileObserver.MOVED_TO != 0) {
                onFileClosed()
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "file_watch_service"
        private const val NOTIFICATION_ID = 42
        private const val EXTRA_WATCH_PATH = "extra_watch_path"
        private const val EVENT_SCAN_DEBOUNCE_MS = 1_500L

        /**
         * This flag is process-wide and is shared by every service instance and observer in the
         * process.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunningFlow: StateFlow<Boolean> = _isRunning.asStateFlow()
        val isRunning: Boolean
            get() = _isRunning.value

        fun start(context: Context, watchPath: String) {
            val intent = Intent(context, FileWatchService::class.java).putExtra(EXTRA_WATCH_PATH, watchPath)
            // Uses startForegroundService on API 26 and higher, and startService on older
            // versions.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // If the service is running, this leads to onDestroy, which closes the observer and
            // cancels pending work.
            context.stopService(Intent(context, FileWatchService::class.java))
        }
    }
}
