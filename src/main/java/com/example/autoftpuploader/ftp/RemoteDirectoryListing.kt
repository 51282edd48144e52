package com.example.autoftpuploader.ftp

/** A remote directory listing with the names of its child directories. */
data class RemoteDirectoryListing(
    /** Path of the listed directory, such as "/" or "/photos/2026". */
    val path: String,
    val directories: List<String>
)
