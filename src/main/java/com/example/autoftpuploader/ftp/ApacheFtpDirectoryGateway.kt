/*
 * Implements FtpDirectoryGateway on top of an Apache Commons Net FTPClient, passing each call
 * straight to the client.
 */
package com.example.autoftpuploader.ftp

import java.io.IOException

import org.apache.commons.net.ftp.FTPClient

class ApacheFtpDirectoryGateway(
    private val client: FTPClient,
) : FtpDirectoryGateway {
    @Throws(IOException::class)
    override fun changeWorkingDirectory(path: String): Boolean {
        // The Boolean reports whether the server accepted the command, and I/O errors surface as
        // IOException.
        return client.changeWorkingDirectory(path)
    }

    @Throws(IOException::class)
    override fun makeDirectory(path: String): Boolean {
        return client.makeDirectory(path)
    }
}
