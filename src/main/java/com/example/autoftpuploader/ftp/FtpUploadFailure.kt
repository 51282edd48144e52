/*
 * Pairs an upload item with the message explaining why it failed.
 */
package com.example.autoftpuploader.ftp

data class FtpUploadFailure(
    val item: FtpUploadItem,
    val message: String,
)
