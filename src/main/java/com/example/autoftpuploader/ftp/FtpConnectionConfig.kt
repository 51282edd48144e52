/*
 * Settings for connecting to one FTP server, including login credentials and passive mode.
 */
package com.example.autoftpuploader.ftp

data class FtpConnectionConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val passiveMode: Boolean,
)
