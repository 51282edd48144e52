/*
 * Serializable container for log entries; a missing list decodes as empty.
 */
package com.example.autoftpuploader.data

import kotlinx.serialization.Serializable

@Serializable
data class TransferLogPayload(
    val entries: List<TransferLogEntry> = emptyList()
)
