/*
 * Serializable severity tags attached to each transfer log entry.
 */
package com.example.autoftpuploader.data

import kotlinx.serialization.Serializable

@Serializable
enum class TransferLogLevel {
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
