/*
 * Creates the app-wide objects once in onCreate: a settings repository, history and transfer-log
 * repositories backed by JSON files in filesDir, and an UploadSyncEngine built from those last
 * two. Other code reads them through the public lateinit properties, which only this class can
 * assign. Both file repositories are then initialized on a background coroutine. WorkManager
 * receives a configuration built with no custom settings.
 */
package com.example.autoftpuploader

import android.app.Application
import androidx.work.Configuration
import com.example.autoftpuploader.data.SettingsRepository
import com.example.autoftpuploader.data.TransferLogRepository
import com.example.autoftpuploader.data.UploadHistoryRepository
import com.example.autoftpuploader.sync.UploadSyncEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AutoFtpApplication : Application(), Configuration.Provider {
    lateinit var settingsRepository: SettingsRepository
        private set

    lateinit var uploadHistoryRepository: UploadHistoryRepository
        private set

    lateinit var transferLogRepository: TransferLogRepository
        private set

    lateinit var uploadSyncEngine: UploadSyncEngine
        private set

    /**
     * SupervisorJob stops one failing child coroutine from cancelling the scope, and
     * Dispatchers.Default keeps work off the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        settingsRepository = SettingsRepository(this)
        uploadHistoryRepository = UploadHistoryRepository(File(filesDir, "upload_history.json"))
        transferLogRepository = TransferLogRepository(File(filesDir, "transfer_log.json"))
        uploadSyncEngine = UploadSyncEngine(
            uploadHistoryRepository,
            transferLogRepository,
        )
        // onCreate returns without waiting here, so the repositories exist before initialize
        // finishes; history initializes before the transfer log.
        applicationScope.launch {
            uploadHistoryRepository.initialize()
            transferLogRepository.initialize()
        }
    }

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder().build()
    }
}
