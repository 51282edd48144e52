/*
 * Keeps a capped, newest-first list of upload records and a much larger set of uploaded keys.
 * Records are stored as JSON in one file and keys as newline-separated lines in a second file.
 * Every public method moves to the IO dispatcher, takes the mutex and loads both files once before
 * reading or changing state. Recording appends unseen keys, rewrites the history file, publishes
 * the list through the state flow, then compacts the key file when it grows too large.
 */
package com.example.autoftpuploader.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class UploadHistoryRepository(
    private val historyFile: File,
    private val keyFile: File = File(historyFile.absolutePath + ".keys"),
) {
    /**
     * Set once by ensureLoadedLocked and only touched while the mutex is held, so the files are
     * read at most once per instance.
     */
    private var loaded = false

    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    private val mutex = Mutex()

    // Insertion-ordered so that compaction keeps the most recently added keys.
    private val uploadedKeys = LinkedHashSet<String>()

    /**
     * Newest first; a write caps it at MAX_HISTORY_RECORDS, but a load publishes whatever the file
     * holds.
     */
    private val mutableRecords = MutableStateFlow<List<UploadRecord>>(emptyList())

    val recordsFlow: StateFlow<List<UploadRecord>> = mutableRecords.asStateFlow()

    suspend fun initialize() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                ensureLoadedLocked()
            }
        }
    }

    suspend fun uploadedKeys(): Set<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            uploadedKeys.toSet()
        }
    }

    suspend fun recordUploaded(record: UploadRecord) {
        recordUploaded(listOf(record))
    }

    suspend fun recordUploaded(records: List<UploadRecord>) {
        withContext(Dispatchers.IO) {
            // An empty batch returns before locking, so no file is read or written.
            if (records.isEmpty()) return@withContext

            mutex.withLock {
                ensureLoadedLocked()
                // distinctBy keeps the first record per key in input order, so for one key given
                // at times 5 then 9, the time-5 record survives.
                val newRecords = records.distinctBy { it.key }.sortedByDescending { it.uploadedAt }

                // Appended oldest first so insertion order in both the set and the file follows
                // upload time, which compaction relies on.
                val keysToAppend = newRecords
                    .sortedBy { it.uploadedAt }
                    .map { it.key }
                    .distinct()
                    .filter { it !in uploadedKeys }
                if (keysToAppend.isNotEmpty()) {
                    // The file is appended before the set grows; if the append throws, the set is
                    // unchanged and the exception leaves the lock.
                    appendKeysLocked(keysToAppend)
                    uploadedKeys.addAll(keysToAppend)
                }

                val newKeys = newRecords.mapTo(HashSet()) { it.key }
                val withoutDuplicates = mutableRecords.value.filterNot { it.key in newKeys }
                // A re-recorded key moves to the front, and take drops the oldest tail beyond 500.
                val updated = (newRecords + withoutDuplicates).take(MAX_HISTORY_RECORDS)

                writeHistoryLocked(updated)
                mutableRecords.value = updated
                compactKeysIfNeededLocked()
            }
        }
    }

    private fun ensureLoadedLocked() {
        if (loaded) return

        // A missing, unreadable or unparsable file yields an empty history instead of an error.
        val records = runCatching {
            if (!historyFile.exists()) {
                emptyList()
            } else {
                json.decodeFromString(UploadHistoryPayload.serializer(), historyFile.readText()).records
            }
        }.getOrDefault(emptyList())

        val persistedKeys = runCatching {
            if (!keyFile.exists()) {
                emptyList()
            } else {
                // Blank or malformed lines are silently dropped.
                keyFile.readLines().map { it.trim() }.filter { isValidKey(it) }
            }
        }.getOrDefault(emptyList())

        uploadedKeys.clear()
        uploadedKeys.addAll(persistedKeys)
        // History keys follow persisted ones; the set keeps a duplicate's first position.
        uploadedKeys.addAll(records.sortedBy { it.uploadedAt }.map { it.key })
        mutableRecords.value = records.sortedByDescending { it.uploadedAt }
        loaded = true

        // Rewrite the key file when history contained keys that were not persisted yet.
        if (uploadedKeys.isNotEmpty() && persistedKeys.toSet() != uploadedKeys) {
            // A failed rewrite is ignored; the in-memory set still holds every key.
            runCatching {
                writeKeysAtomicallyLocked(uploadedKeys.toList())
            }
        }
    }

    private fun appendKeysLocked(keys: List<String>) {
        keyFile.parentFile?.mkdirs()
        keyFile.appendText(keys.joinToString(separator = "\n", postfix = "\n"))
    }

    private fun compactKeysIfNeededLocked() {
        // At 20001 keys this keeps the newest 10000 by insertion order.
        if (uploadedKeys.size <= MAX_KEY_ENTRIES_BEFORE_COMPACTION) return

        val retainedKeys = uploadedKeys.toList().takeLast(MAX_RETAINED_KEYS)
        // The set is trimmed only after the file write succeeds; on failure both stay full and
        // compaction retries after the next recording.
        runCatching {
            writeKeysAtomicallyLocked(retainedKeys)
            uploadedKeys.clear()
            uploadedKeys.addAll(retainedKeys)
        }
    }

    private fun writeKeysAtomicallyLocked(keys: List<String>) {
        keyFile.parentFile?.mkdirs()
        val payload = keys.joinToString(
            separator = "\n",
            postfix = if (keys.isEmpty()) "" else "\n",
        )
        writeAtomically(keyFile, payload)
    }

    private fun writeHistoryLocked(records: List<UploadRecord>) {
        historyFile.parentFile?.mkdirs()
        val payload = json.encodeToString(UploadHistoryPayload.serializer(), UploadHistoryPayload(records))
        writeAtomically(historyFile, payload)
    }

    private fun writeAtomically(targetFile: File, payload: String) {
        // Placed beside the target so the rename stays within one directory.
        val temporaryFile = File(targetFile.parentFile, targetFile.name + ".tmp")
        temporaryFile.writeText(payload)
        // Fall back to a direct write when the rename cannot replace the target.
        if (!temporaryFile.renameTo(targetFile)) {
            try {
                targetFile.writeText(payload)
            } finally {
                temporaryFile.delete()
            }
        }
    }

    // A key is a lowercase hex string of fixed length.
    private fun isValidKey(key: String): Boolean {
        return key.length == KEY_LENGTH && key.all { it in '0'..'9' || it in 'a'..'f' }
    }

    private companion object {
        const val KEY_LENGTH = 64
        const val MAX_HISTORY_RECORDS = 500
        const val MAX_KEY_ENTRIES_BEFORE_COMPACTION = 20000
        const val MAX_RETAINED_KEYS = 10000
    }
}
