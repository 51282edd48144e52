/*
 * Keeps a newest-first list of transfer log entries, capped at MAX_ENTRIES, in memory and mirrors
 * it to a JSON file. Each public operation switches to the IO dispatcher and takes the mutex. It
 * reads the file on first use, then updates the list, publishes it through the state flow and
 * rewrites the file. Write failures are swallowed, so the flow can hold entries the file does not.
 */
package com.example.autoftpuploader.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class TransferLogRepository(
    private val logFile: File,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    private val mutex = Mutex()
    private val mutableEntries = MutableStateFlow<List<TransferLogEntry>>(emptyList())

    val entriesFlow: StateFlow<List<TransferLogEntry>> = mutableEntries.asStateFlow()

    /**
     * Guarded by the mutex; set after the first read so later calls skip reloading the file.
     */
    private var loaded = false

    suspend fun initialize() = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
        }
    }

    suspend fun record(entry: TransferLogEntry) = recordAll(listOf(entry))

    suspend fun recordAll(newEntries: List<TransferLogEntry>) {
        if (newEntries.isEmpty()) return
        withContext(Dispatchers.IO) {
            mutex.withLock {
                ensureLoadedLocked()
                // The new batch is sorted newest-first and placed ahead of the existing entries
                // before trimming, so the oldest entries drop first: 199 stored plus 3 new keeps
                // 200 and loses the last two stored.
                val updated = (newEntries.sortedByDescending { it.timestamp } + mutableEntries.value)
                    .take(MAX_ENTRIES)
                mutableEntries.value = updated
                runCatching { writeLocked(updated) }
            }
        }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                ensureLoadedLocked()
                mutableEntries.value = emptyList()
                runCatching { writeLocked(emptyList()) }
            }
        }
    }

    private fun ensureLoadedLocked() {
        if (loaded) return
        // A missing, unreadable or malformed file yields an empty list instead of an error.
        val loadedEntries = runCatching {
            if (!logFile.exists()) {
                emptyList()
            } else {
                json.decodeFromString(TransferLogPayload.serializer(), logFile.readText()).entries
            }
        }.getOrDefault(emptyList())

        mutableEntries.value = loadedEntries
            .sortedByDescending { it.timestamp }
            .take(MAX_ENTRIES)
        loaded = true
    }

    private fun writeLocked(entries: List<TransferLogEntry>) {
        logFile.parentFile?.mkdirs()
        val payload = json.encodeToString(
            TransferLogPayload.serializer(),
            TransferLogPayload(entries = entries),
        )
        writeAtomically(logFile, payload)
    }

    private fun writeAtomically(targetFile: File, payload: String) {
        // The temp file sits in the target's directory, so the rename stays within one folder.
        val tempFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
        tempFile.writeText(payload)
        // Fall back to writing the target directly when the rename fails.
        if (!tempFile.renameTo(targetFile)) {
            try {
                targetFile.writeText(payload)
            } finally {
                tempFile.delete()
            }
        }
    }

    private companion object {
        const val MAX_ENTRIES = 200
    }
}
