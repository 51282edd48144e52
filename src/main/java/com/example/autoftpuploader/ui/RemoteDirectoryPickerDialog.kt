/*
 * Shows a dialog for browsing folders on a remote FTP server and choosing one as the upload
 * destination. All browsing data arrives in RemoteBrowserState and the dialog keeps no state of
 * its own. It only reports what the user wants: onNavigate gets a target path built with
 * RemotePath, onSelect accepts the current path, and onDismiss closes the dialog. The caller must
 * load the listing for a navigated path and recompose the dialog with the new state.
 */
package com.example.autoftpuploader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.autoftpuploader.ftp.RemotePath

@Composable
fun RemoteDirectoryPickerDialog(
    state: RemoteBrowserState,
    onNavigate: (String) -> Unit,
    onSelect: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The error is copied into a local because Kotlin cannot smart-cast a property of another
    // class, and the error branch below needs a non-null String.
    val errorMessage = state.error
    // The confirm button is enabled only when nothing is loading and there is no error, so a path
    // whose listing failed or is still pending cannot be selected.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onSelect,
                enabled = !state.loading && errorMessage == null,
            ) { Text("Usar esta carpeta") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Seleccionar destino FTP") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A blank path is displayed as "/" for readability, but navigation and selection
                // still use the raw state.currentPath.
                Text(
                    text = state.currentPath.ifBlank { "/" },
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))

                // The height bounds stop the list from collapsing when it is short and from
                // growing past 380dp when it is long. Longer lists scroll inside that space.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp, max = 380.dp),
                ) {
                    // The "../" row appears only when RemotePath.parent returns a path and no
                    // listing is loading. It stays visible alongside an error, so the user can
                    // still back out of a folder that failed to load.
                    RemotePath.parent(state.currentPath)
                        ?.takeIf { !state.loading }
                        ?.let { parent ->
                            item(key = "parent") {
                                FolderRow(name = "../", onClick = { onNavigate(parent) })
                                HorizontalDivider()
                            }
                        }

                    when {
                        // The branches are checked in order and exactly one is shown. For example,
                        // a state that is loading and also carries an old error shows only the
                        // loading text.
                        state.loading -> item(key = "loading") {
                            Text(
                                text = "Cargando carpetas…",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 12.dp),
                            )
                        }
                        errorMessage != null -> item(key = "error") {
                            Text(
                                text = errorMessage,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(vertical = 12.dp),
                            )
                        }
                        // The list is shown only when not loading and error-free. Directory names,
                        // prefixed so that a folder named "parent" cannot take the "../" row's key,
                        // serve as item keys, so they must be unique within a listing.
                        state.directories.isEmpty() -> item(key = "empty") {
                            Text(
                                text = "No hay subcarpetas en esta ubicación.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 12.dp),
                            )
                        }
                        else -> items(state.directories, key = { "dir:$it" }) { directory ->
                            FolderRow(
                                name = directory,
                                onClick = { onNavigate(RemotePath.join(state.currentPath, directory)) },
                            )
                        }
                    }
                }
            }
        },
    )
}
