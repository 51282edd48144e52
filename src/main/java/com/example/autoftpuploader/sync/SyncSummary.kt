/*
 * Counts and a result message for one sync pass, with a retryable-failure flag.
 */
package com.example.autoftpuploader.sync

data class SyncSummary(
    val scannedCount: Int,
    val eligibleCount: Int,
    val uploadedCount: Int,
    val failureCount: Int,
    val message: String,
    val retryableFailure: Boolean,
)
