package com.example.autoftpuploader.ftp

/** Upload decision for a single file, with the reason when it is skipped. */
data class UploadEligibilityResult(
    val eligible: Boolean,
    val key: String,
    val skipReason: UploadSkipReason? = null
)
