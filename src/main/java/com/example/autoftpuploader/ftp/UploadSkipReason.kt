package com.example.autoftpuploader.ftp

/** Reasons explaining why the engine intentionally did not attempt an upload. */
enum class UploadSkipReason {
    ALREADY_UPLOADED,
    CREATED_BEFORE_WATCH_START
}
