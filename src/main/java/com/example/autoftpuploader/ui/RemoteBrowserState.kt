/*
 * Remote directory listing at currentPath, with a loading flag and an optional error.
 */
package com.example.autoftpuploader.ui

data class RemoteBrowserState(
    val currentPath: String,
    val directories: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
