/*
 * One process-wide coroutine Mutex that callers can share to serialize upload runs.
 */
package com.example.autoftpuploader.sync

import kotlinx.coroutines.sync.Mutex

object UploadExecutionGate {
    val mutex = Mutex()
}
