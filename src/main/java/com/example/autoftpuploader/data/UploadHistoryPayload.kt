/*
 * Serializable container for upload records; a missing list decodes as empty.
 */
package com.example.autoftpuploader.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadHistoryPayload(
    val records: List<UploadRecord> = emptyList(),
)
