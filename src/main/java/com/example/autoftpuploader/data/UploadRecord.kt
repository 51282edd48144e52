/*
 * Serializable record of one uploaded file: its key, path, name, size and upload time.
 */
package com.example.autoftpuploader.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadRecord(
    val key: String,
    val path: String,
    val fileName: String,
    val size: Long,
    val uploadedAt: Long,
)
