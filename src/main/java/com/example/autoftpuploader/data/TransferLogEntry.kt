/*
 * Serializable log record holding a time, a severity, a message and an optional file name.
 */
package com.example.autoftpuploader.data

import kotlinx.serialization.Serializable

@Serializable
data class TransferLogEntry(
    val timestamp: Long,
    val level: TransferLogLevel,
    val message: String,
    val fileName: String? = null
)
