package com.example.autoftpuploader.ftp

/** Snapshot of the identity-relevant local file attributes used by upload deduplication. */
data class LocalFileSnapshot(
    val path: String,
    val fileName: String,
    val size: Long,
    val lastModified: Long,
    val createdAt: Long
)
