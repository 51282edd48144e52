/*
 * Result of an upload pass, split into uploaded items and failures with messages.
 */
package com.example.autoftpuploader.ftp

data class FtpUploadResult(
    val uploaded: List<FtpUploadItem>,
    val failures: List<FtpUploadFailure>,
)
