/*
 * Immutable screen state that pairs editable settings (draft) with saved settings (persisted),
 * alongside recent uploads, the transfer log, permission and service flags, connection-test status
 * and an optional remote browser.
 */
package com.example.autoftpuploader.ui

import com.example.autoftpuploader.data.AppSettings
import com.example.autoftpuploader.data.TransferLogEntry
import com.example.autoftpuploader.data.UploadRecord

/**
 * Notification permission defaults to granted, while storage permission and the other flags start
 * false.
 */
data class MainUiState(
    val draft: AppSettings = AppSettings(),
    val persisted: AppSettings = AppSettings(),
    val draftLoaded: Boolean = false,
    val recentUploads: List<UploadRecord> = emptyList(),
    val transferLog: List<TransferLogEntry> = emptyList(),
    val hasStoragePermission: Boolean = false,
    val hasNotificationPermission: Boolean = true,
    val batteryOptimizationIgnored: Boolean = false,
    val realtimeServiceRunning: Boolean = false,
    val testingConnection: Boolean = false,
    val connectionVerified: Boolean = false,
    val remoteBrowser: RemoteBrowserState? = null,
)
