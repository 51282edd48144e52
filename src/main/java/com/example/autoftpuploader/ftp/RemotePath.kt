package com.example.autoftpuploader.ftp

/** Normalizes remote directory text, falling back to "/" for blank or unsafe input. */
object RemotePath {
    fun normalize(rawPath: String): String {
        val normalizedInput = rawPath.trim().replace('\\', '/')
        if (normalizedInput.isBlank()) return "/"

        val segments = normalizedInput
            .split('/')
            .filter { it.isNotBlank() && it != "." }
        if (segments.any { it == ".." || it.contains('\u0000') }) return "/"

        return if (normalizedInput.startsWith('/')) {
            segments.joinToString(separator = "/", prefix = "/")
        } else {
            segments.joinToString(separator = "/").ifBlank { "/" }
        }
    }

    fun parent(path: String): String? {
        val normalized = path.trim().trimEnd('/')
        if (normalized.isEmpty() || normalized == "/") return null
        val separatorIndex = normalized.lastIndexOf('/')
        return if (separatorIndex <= 0) "/" else normalized.substring(0, separatorIndex)
    }

    /**
     * Joins a direct child name onto a parent path.
     *
     * The child is appended as given; full path parsing belongs to normalize().
     */
    fun join(parent: String, child: String): String {
        val normalizedParent = parent.trim().trimEnd('/')
        return if (normalizedParent.isEmpty()) "/$child" else "$normalizedParent/$child"
    }
}
