/*
 * Holds the uploader's whole configuration as one immutable value, used with the MonitoringMode
 * choice kept alongside it.
 */
package com.example.autoftpuploader.data

/**
 * Defaults let AppSettings() be built empty: port 21, passive mode, Wi-Fi only and monitoring off.
 */
data class AppSettings(
    val host: String = "",
    val port: Int = 21,
    val username: String = "",
    val password: String = "",
    val remoteDirectory: String = "/upload/phone",
    val passiveMode: Boolean = true,
    val localFolderPath: String = "/storage/emulated/0/Download",
    val monitoringMode: MonitoringMode = MonitoringMode.POWER_SAVE,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = false,
    val pauseOnLowBattery: Boolean = true,
    val onlyNewFiles: Boolean = true,
    val monitoringActive: Boolean = false,
    val watchStartedAt: Long = 0L,
)
