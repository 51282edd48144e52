/*
 * Stores the app's settings in a Preferences DataStore and reads them back: the FTP connection,
 * the local folder, the monitoring rules and the monitoring state. Reads come from settingsFlow,
 * which turns each stored snapshot into an AppSettings and uses a default for any key that is
 * missing. Writes go through save, which cleans up a few fields and writes every field in one
 * edit. Both sides use the keys in the companion object, so renaming a key strands its old value
 * and brings back the default.
 */
package com.example.autoftpuploader.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps a single DataStore for this file name, and DataStore allows only one instance
 * per file in a process, so all access must go through this property.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "auto_ftp_settings")

class SettingsRepository(context: Context) {
    // Using applicationContext means any Context reaches the same store without keeping a
    // reference to a short-lived component.
    private val dataStore = context.applicationContext.settingsDataStore

    // Each store emission becomes a complete AppSettings. If a stored monitoring mode name matches
    // no enum constant, valueOf throws, and runCatching turns that into the POWER_SAVE default.
    val settingsFlow: Flow<AppSettings> = dataStore.data
        // An unreadable store falls back to the defaults below
        .catch { throwable ->
            if (throwable is IOException) {
                emit(emptyPreferences())
            } else {
                // Failures other than IOException, including cancellation, go on to the collector.
                throw throwable
            }
        }
        .map { preferences ->
            AppSettings(
                host = preferences[KEY_HOST] ?: "",
                port = preferences[KEY_PORT] ?: 21,
                username = preferences[KEY_USERNAME] ?: "",
                password = preferences[KEY_PASSWORD] ?: "",
                remoteDirectory = preferences[KEY_REMOTE_DIRECTORY] ?: "/upload/phone",
                passiveMode = preferences[KEY_PASSIVE_MODE] ?: true,
                localFolderPath = preferences[KEY_LOCAL_FOLDER] ?: "/storage/emulated/0/Download",
                monitoringMode = preferences[KEY_MONITORING_MODE]?.let { runCatching { MonitoringMode.valueOf(it) }.getOrNull() }
                    ?: MonitoringMode.POWER_SAVE,
                wifiOnly = preferences[KEY_WIFI_ONLY] ?: true,
                chargingOnly = preferences[KEY_CHARGING_ONLY] ?: false,
                pauseOnLowBattery = preferences[KEY_PAUSE_LOW_BATTERY] ?: true,
                onlyNewFiles = preferences[KEY_ONLY_NEW_FILES] ?: true,
                monitoringActive = preferences[KEY_MONITORING_ACTIVE] ?: false,
                watchStartedAt = preferences[KEY_WATCH_STARTED_AT] ?: 0L,
            )
        }

    // The edit is atomic and suspends until it is written, after which settingsFlow emits the new
    // values. Every key is written each time, so a caller must pass a complete AppSettings.
    suspend fun save(settings: AppSettings) {
        dataStore.edit { preferences ->
            preferences[KEY_HOST] = settings.host.trim()
            // Out-of-range ports are clamped: 0 is stored as 1 and 70000 as 65535.
            preferences[KEY_PORT] = settings.port.coerceIn(1, 65535)
            preferences[KEY_USERNAME] = settings.username
            preferences[KEY_PASSWORD] = settings.password
            // "  " becomes "/" and " /upload " becomes "/upload".
            preferences[KEY_REMOTE_DIRECTORY] = settings.remoteDirectory.trim().ifBlank { "/" }
            preferences[KEY_PASSIVE_MODE] = settings.passiveMode
            // Only trimmed, so a blank path is stored as an empty string.
            preferences[KEY_LOCAL_FOLDER] = settings.localFolderPath.trim()
            // Stored by enum name, which settingsFlow parses back with valueOf.
            preferences[KEY_MONITORING_MODE] = settings.monitoringMode.name
            preferences[KEY_WIFI_ONLY] = settings.wifiOnly
            preferences[KEY_CHARGING_ONLY] = settings.chargingOnly
            preferences[KEY_PAUSE_LOW_BATTERY] = settings.pauseOnLowBattery
            preferences[KEY_ONLY_NEW_FILES] = settings.onlyNewFiles
            preferences[KEY_MONITORING_ACTIVE] = settings.monitoringActive
            preferences[KEY_WATCH_STARTED_AT] = settings.watchStartedAt
        }
    }

    // These string names identify the stored values on disk.
    private companion object {
        val KEY_HOST = stringPreferencesKey("host")
        val KEY_PORT = intPreferencesKey("port")
        val KEY_USERNAME = stringPreferencesKey("username")
        val KEY_PASSWORD = stringPreferencesKey("password")
        val KEY_REMOTE_DIRECTORY = stringPreferencesKey("remote_directory")
        val KEY_PASSIVE_MODE = booleanPreferencesKey("passive_mode")
        val KEY_LOCAL_FOLDER = stringPreferencesKey("local_folder")
        val KEY_MONITORING_MODE = stringPreferencesKey("monitoring_mode")
        val KEY_WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val KEY_CHARGING_ONLY = booleanPreferencesKey("charging_only")
        val KEY_PAUSE_LOW_BATTERY = booleanPreferencesKey("pause_low_battery")
        val KEY_ONLY_NEW_FILES = booleanPreferencesKey("only_new_files")
        val KEY_MONITORING_ACTIVE = booleanPreferencesKey("monitoring_active")
        val KEY_WATCH_STARTED_AT = longPreferencesKey("watch_started_at")
    }
}
