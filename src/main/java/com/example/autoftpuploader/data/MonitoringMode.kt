/*
 * Lists the two monitoring styles an AppSettings value can select.
 */
package com.example.autoftpuploader.data

enum class MonitoringMode {
    POWER_SAVE,
    REALTIME,
}
