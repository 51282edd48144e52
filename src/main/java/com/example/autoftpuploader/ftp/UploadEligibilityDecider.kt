package com.example.autoftpuploader.ftp

/**
 * Centralizes the deterministic upload-decision rules.
 *
 * The key includes the path, size and last-modified time. Any edit that changes size or
 * modification time therefore receives a new key and becomes eligible again.
 */
object UploadEligibilityDecider {
    fun evaluate(
        snapshot: LocalFileSnapshot,
        uploadedKeys: Set<String>,
        watchStartedAt: Long,
        onlyNewFiles: Boolean
    ): UploadEligibilityResult {
        // The key is resolved and returned even when the file is skipped.
        val key = UploadKeyGenerator.generate(snapshot.path, snapshot.size, snapshot.lastModified)
        if (uploadedKeys.contains(key)) {
            return UploadEligibilityResult(
                eligible = false,
                key = key,
                skipReason = UploadSkipReason.ALREADY_UPLOADED
            )
        }

        if (onlyNewFiles && watchStartedAt > 0L && snapshot.createdAt < watchStartedAt) {
            return UploadEligibilityResult(
                eligible = false,
                key = key,
                skipReason = UploadSkipReason.CREATED_BEFORE_WATCH_START
            )
        }

        return UploadEligibilityResult(eligible = true, key = key)
    }
}
