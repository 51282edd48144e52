/*
 * Pairs a LocalFileSnapshot to upload with its associated string key.
 */
package com.example.autoftpuploader.ftp

data class FtpUploadItem(
    val snapshot: LocalFileSnapshot,
    val key: String,
)
