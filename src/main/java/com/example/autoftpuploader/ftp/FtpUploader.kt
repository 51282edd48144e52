/*
 * Each public call opens its own FTPClient through openConnectedClient, which connects, logs in,
 * picks passive or active mode and sets binary type, buffer and timeouts, and the call closes that
 * client in a finally block through closeClient. testConnection reports whether the requested
 * directory opens and how many entries it holds. listDirectories backs up to the nearest directory
 * that exists and lists its subdirectories. uploadFiles makes sure the target directory exists,
 * then stores each item and collects successes and failures instead of stopping at the first
 * error, while cancellation still propagates.
 */
package com.example.autoftpuploader.ftp

import android.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply

class FtpUploader {

    fun testConnection(
        config: FtpConnectionConfig,
        remoteDirectory: String
    ): String {
        val client = openConnectedClient(config)
        try {
            // A blank or whitespace-only directory falls back to the root "/".
            val target = remoteDirectory.trim().ifBlank { "/" }
            val opened = client.changeWorkingDirectory(target)
            // When the directory change failed, the listing runs in the login directory. The "."
            // and ".." entries are not counted.
            val entryCount = client.listFiles().orEmpty().count { it.name != "." && it.name != ".." }
            return if (opened) {
                val cwd = client.printWorkingDirectory().orEmpty()
                "연결 성공: $cwd 디렉터리 확인(항목 ${entryCount}개)"
            } else {
                "연결 성공: 로그인 및 데이터 연결 확인. 원격 디렉터리는 아직 없으며 업로드 시 자동 생성됩니다."
            }
        } finally {
            closeClient(client)
        }
    }

    fun listDirectories(
        config: FtpConnectionConfig,
        remoteDirectory: String
    ): RemoteDirectoryListing {
        val client = openConnectedClient(config)
        try {
            val loginDirectory = client.printWorkingDirectory().orEmpty()
            // Besides returning the path, this leaves the client in that directory, so the
            // listFiles call below lists it.
            val resolvedPath = resolveExistingDirectory(
                client = client,
                requestedPath = RemotePath.normalize(remoteDirectory),
                loginDirectory = loginDirectory
            )
            val directories = client.listFiles().orEmpty()
                .filter { it.isDirectory && it.name != "." && it.name != ".." }
                .map { it.name }
                .sortedBy { it.lowercase() }
            return RemoteDirectoryListing(
                path = resolvedPath,
                directories = directories
            )
        } finally {
            closeClient(client)
        }
    }

    /**
     * Tries the path and then each parent in turn. For "/a/b/c" it tries "/a/b/c", "/a/b", "/a"
     * and "/". For a relative "x/y" it tries "x/y" and "x", and then the empty string ends the
     * loop.
     */
    private fun resolveExistingDirectory(
        client: FTPClient,
        requestedPath: String,
        loginDirectory: String
    ): String {
        var current = requestedPath

        while (current.isNotEmpty()) {
            if (client.changeWorkingDirectory(current)) {
                // Prefers the path the server reports and falls back to the candidate when PWD
                // returns null or blank.
                return client.printWorkingDirectory().takeUnless { it.isNullOrBlank() } ?: current
            }

            // For "/", lastIndexOf gives 0, which would yield "/" again and loop forever, so the
            // walk stops here.
            if (current == "/") {
                break
            }

            val separatorIndex = current.lastIndexOf('/')
            current = when {
                separatorIndex > 0 -> current.substring(0, separatorIndex)
                separatorIndex == 0 -> "/"
                else -> ""
            }
        }

        // No candidate opened, so the working directory is still the login directory. A blank
        // login path is reported as "/".
        return loginDirectory.ifBlank { "/" }
    }

    suspend fun uploadFiles(
        config: FtpConnectionConfig,
        remoteDirectory: String,
        items: List<FtpUploadItem>,
        onItemUploaded: suspend (FtpUploadItem) -> Unit = {}
    ): FtpUploadResult {
        // With no items, the method returns without opening a connection.
        if (items.isEmpty()) return FtpUploadResult(emptyList(), emptyList())

        val client = openConnectedClient(config)
        val uploaded = mutableListOf<FtpUploadItem>()
        val failures = mutableListOf<FtpUploadFailure>()

        try {
            // If the directory cannot be created or entered, the method throws and returns no
            // partial result. The finally block still closes the client.
            if (!RemoteDirectoryEnsurer.ensureDirectory(ApacheFtpDirectoryGateway(client), remoteDirectory)) {
                throw IOException("원격 디렉터리를 만들거나 이동할 수 없습니다: $remoteDirectory")
            }

            items.forEach { item ->
                try {
                    FileInputStream(item.snapshot.path).use { input ->
                        val stored = client.storeFile(item.snapshot.fileName, input)
                        if (stored) {
                            uploaded += item
                            try {
                                // A failing callback is only logged, and the item stays in the
                                // uploaded list.
                                onItemUploaded(item)
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (throwable: Exception) {
                                Log.w(TAG, "업로드 이력 기록 실패", throwable)
                            }
                        } else {
                            // Reply code and text are read right after storeFile, before any later
                            // command replaces them.
                            val reply = client.replyCode
                            val replyText = client.replyString.orEmpty().trim()
                            failures += FtpUploadFailure(
                                item = item,
                                message = "서버 응답 $reply: $replyText"
                            )
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (throwable: Exception) {
                    failures += FtpUploadFailure(
                        item = item,
                        message = throwable.message ?: throwable::class.java.simpleName
                    )
                }
            }
        } finally {
            closeClient(client)
        }

        return FtpUploadResult(uploaded, failures)
    }

    private fun openConnectedClient(config: FtpConnectionConfig): FTPClient {
        val client = FTPClient()
        try {
            client.controlEncoding = "UTF-8"
            client.connectTimeout = CONNECT_TIMEOUT_MS
            client.connect(config.host, config.port)

            // The server greeting must be a 2xx reply, or the connection is refused.
            if (!FTPReply.isPositiveCompletion(client.replyCode)) {
                throw IOException("FTP 서버 연결 거부(응답 코드 ${client.replyCode})")
            }

            if (!client.login(config.username, config.password)) {
                throw IOException("FTP 로그인 실패(응답 코드 ${client.replyCode})")
            }

            if (config.passiveMode) {
                client.enterLocalPassiveMode()
            } else {
                client.enterLocalActiveMode()
            }

            client.setFileType(FTP.BINARY_FILE_TYPE)
            client.bufferSize = TRANSFER_BUFFER_SIZE
            client.soTimeout = SOCKET_TIMEOUT_MS
            client.setDataTimeout(Duration.ofMillis(SOCKET_TIMEOUT_MS.toLong()))
            return client
        } catch (exception: Exception) {
            closeClient(client)
            if (exception is IOException) throw exception
            throw IOException(exception.message ?: "FTP 연결 중 오류", exception)
        }
    }

    private fun closeClient(client: FTPClient) {
        // Logout and disconnect each have their own runCatching, so a failed logout still lets the
        // disconnect run.
        runCatching {
            if (client.isConnected) client.logout()
        }
        runCatching {
            if (client.isConnected) client.disconnect()
        }
    }

    private companion object {
        const val TAG = "FtpUploader"
        /**
         * Timeouts are in milliseconds: 12 s to connect and 20 s for socket and data reads. The
         * transfer buffer is 64 KiB.
         */
        const val CONNECT_TIMEOUT_MS = 12_000
        const val SOCKET_TIMEOUT_MS = 20_000
        const val TRANSFER_BUFFER_SIZE = 64 * 1024
    }
}
