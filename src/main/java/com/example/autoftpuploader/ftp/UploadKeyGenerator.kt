package com.example.autoftpuploader.ftp

import java.security.MessageDigest

/** Creates stable SHA-256 identities from a file path and its metadata. */
object UploadKeyGenerator {
    fun generate(path: String, size: Long, lastModified: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val input = listOf(path, size.toString(), lastModified.toString()).joinToString(separator = "\n")
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }
}
