package com.example.autoftpuploader.ftp

/**
 * Idempotently navigates or creates a safe remote directory tree and finishes in it.
 */
object RemoteDirectoryEnsurer {
    fun ensureDirectory(gateway: FtpDirectoryGateway, rawPath: String): Boolean {
        val parsed = parsePath(rawPath) ?: return false
        return runCatching {
            if (parsed.absolute && !gateway.changeWorkingDirectory("/")) return false
            parsed.segments.forEach { segment ->
                if (!gateway.changeWorkingDirectory(segment)) {
                    gateway.makeDirectory(segment)
                    if (!gateway.changeWorkingDirectory(segment)) return false
                }
            }
            true
        }.getOrDefault(false)
    }

    private fun parsePath(rawPath: String): ParsedRemotePath? {
        val normalizedInput = rawPath.trim().replace('\\', '/')
        if (normalizedInput.isBlank()) return ParsedRemotePath(absolute = true, segments = emptyList())

        val segments = normalizedInput.split('/').filter { it.isNotBlank() && it != "." }
        if (segments.any { it == ".." || it.contains('\u0000') }) return null

        return ParsedRemotePath(absolute = normalizedInput.startsWith('/'), segments = segments)
    }

    private data class ParsedRemotePath(
        val absolute: Boolean,
        val segments: List<String>
    )
}
