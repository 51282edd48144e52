/*
 * Test helpers: a real FTP server (Apache FtpServer) on 127.0.0.1 with a temporary home folder,
 * WorkManager running enqueued work at once, and a wait that keeps the main looper turning.
 */
package com.example.autoftpuploader

import android.app.AppOpsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.autoftpuploader.data.AppSettings
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

class TestFtpServer(writable: Boolean = true) : AutoCloseable {
    val home: File = Files.createTempDirectory("ftp-home").toFile()
    private val server: FtpServer
    val port: Int

    init {
        val factory = FtpServerFactory()
        val listenerFactory = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = 0
        }
        factory.addListener("default", listenerFactory.createListener())
        factory.userManager.save(BaseUser().apply {
            name = USER
            password = PASSWORD
            homeDirectory = home.absolutePath
            authorities = if (writable) listOf(WritePermission()) else emptyList()
        })
        server = factory.createServer().also { it.start() }
        port = factory.listeners.getValue("default").port
    }

    fun settings(localFolder: File, remoteDirectory: String = "/upload") = AppSettings(
        host = "127.0.0.1",
        port = port,
        username = USER,
        password = PASSWORD,
        remoteDirectory = remoteDirectory,
        localFolderPath = localFolder.absolutePath,
        wifiOnly = false,
        pauseOnLowBattery = false,
    )

    override fun close() {
        server.stop()
        home.deleteRecursively()
    }

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
    }
}

fun app(): AutoFtpApplication = ApplicationProvider.getApplicationContext()

/**
 * WorkManager with direct executors, so enqueued work whose constraints hold starts at once. The
 * active network is marked validated, as WorkManager's network constraint asks on API 26+.
 */
fun testWorkManager(): WorkManager {
    val context: Context = app()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    val direct = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    return WorkManager.getInstance(context)
}

/** The DataStore lives as long as the test process, so each test starts from these settings. */
fun saveSettings(settings: AppSettings) = runBlocking { app().settingsRepository.save(settings) }

fun grantAllFilesAccess(granted: Boolean) {
    // Robolectric starts with no external storage volume, which isExternalStorageManager reads.
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(app().getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        android.os.Process.myUid(),
        app().packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

// AndroidViewModelFactory keeps the first Application it is given in a static field; Robolectric makes a
// new Application for each test, and a view model would otherwise get an earlier test's repositories.
fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun newFolder(): File = Files.createTempDirectory("watched").toFile()
