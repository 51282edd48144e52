/*
 * Builds a LocalFileSnapshot of a file's path, name, size and timestamps, and returns null for
 * anything that is not a regular file.
 */
package com.example.autoftpuploader.sync

import com.example.autoftpuploader.ftp.LocalFileSnapshot
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

object LocalFileSnapshotter {
    fun snapshot(file: File): LocalFileSnapshot? {
        if (!file.isFile) return null

        val lastModified = file.lastModified()
        // Creation time may be unreadable on some filesystems; a failure becomes 0, and any
        // non-positive value falls back to lastModified.
        val creationTime = runCatching {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                .creationTime()
                .toMillis()
        }.getOrDefault(0L)

        return LocalFileSnapshot(
            path = file.absolutePath,
            fileName = file.name,
            size = file.length(),
            lastModified = lastModified,
            createdAt = creationTime.takeIf { it > 0L } ?: lastModified,
        )
    }
}
