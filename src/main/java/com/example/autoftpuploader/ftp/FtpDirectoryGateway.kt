/*
 * Abstraction over two FTP directory commands, each reporting success as a Boolean or throwing
 * IOException.
 */
package com.example.autoftpuploader.ftp

import java.io.IOException

interface FtpDirectoryGateway {
    @Throws(IOException::class)
    fun changeWorkingDirectory(path: String): Boolean

    @Throws(IOException::class)
    fun makeDirectory(path: String): Boolean
}
