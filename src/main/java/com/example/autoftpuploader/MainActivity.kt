/*
 * The app's start and only screen. It shows MainViewModel's state as one scrolling Compose column:
 * the FTP and folder settings edited through updateDraft, the monitoring state, the actions
 * (connection test, remote folder picker, save and start, stop, manual sync), the permission rows
 * with their system requests, the recent uploads and the transfer log. One-off messages show as a
 * snackbar. Coming back to the screen re-reads the permissions and restarts the realtime service
 * when the saved settings call for it.
 */
package com.example.autoftpuploader

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.autoftpuploader.data.MonitoringMode
import com.example.autoftpuploader.ui.MainViewModel
import com.example.autoftpuploader.ui.RemoteDirectoryPickerDialog
import com.example.autoftpuploader.ui.theme.AutoFtpUploaderTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The view model comes from viewModels(), so it outlives configuration changes such as rotation,
 * and each recreated activity hands the same instance to MainScreen.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AutoFtpUploaderTheme {
                MainScreen(viewModel)
            }
        }
    }

    /**
     * Runs after onStart on the first launch and every time the screen comes back, including the
     * return from the settings pages that the permission rows open.
     */
    override fun onResume() {
        super.onResume()
        // Permissions granted in system settings are read again here.
        viewModel.resumeRealtimeServiceIfNeeded()
    }
}

@Composable
private fun MainScreen(viewModel: MainViewModel) {
    val state by viewModel.uiState.collectAsState()
    // The input fields read the draft, which holds unsaved edits, while the status lines further
    // down read state.persisted, so typing changes nothing there until the view model saves.
    val draft = state.draft
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so collection starts once and restarts only for a different
    // instance. showSnackbar suspends until the snackbar goes away, so the next message is not
    // taken until then.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    // The grant result itself is ignored: whether the user allows or denies, refreshPermissions
    // re-reads the real state. This one launcher serves both the pre-Android 11 storage request
    // and the notification request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { viewModel.refreshPermissions() }
    // The settings pages return no useful result, so the only job on return is to re-read the
    // permission state.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { viewModel.refreshPermissions() }
    // The "package:" URI points both settings intents below at this app's own entry rather than at
    // a general list.
    val packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID)
    // Remembered so one formatter is reused across recompositions. The pattern has no year, and
    // both the upload history and the log lines use it.
    val timeFormat = remember { SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()) }

    // The Scaffold padding is applied before verticalScroll, so it stays fixed outside the
    // scrolling area. The 16.dp padding comes after it, so it sits inside the content and scrolls
    // with it.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("FTP 자동 업로드", style = MaterialTheme.typography.headlineSmall)
            // Any mode other than REALTIME shows the power-save label. The label follows the saved
            // mode, so a radio button click only shows here after saving.
            val mode = if (state.persisted.monitoringMode == MonitoringMode.REALTIME) "실시간 모드" else "초절전 모드"
            Text(
                if (state.persisted.monitoringActive) "상태: 감시 중 ($mode)" else "상태: 감시 중지됨",
            )
            // This line follows whether the service is actually running, which can differ from the
            // saved monitoring flag above.
            if (state.realtimeServiceRunning) Text("실시간 감시 서비스 실행 중")

            SettingField("FTP 호스트", draft.host) { value -> viewModel.updateDraft { it.copy(host = value) } }
            // A port of 0 shows as an empty field, and anything that does not parse becomes 0. For
            // example, "21a" gives 0 and the field clears, and "021" is stored as 21 and shows as
            // "21".
            SettingField(
                "포트",
                if (draft.port == 0) "" else draft.port.toString(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            ) { value -> viewModel.updateDraft { it.copy(port = value.toIntOrNull() ?: 0) } }
            SettingField("사용자 이름", draft.username) { value -> viewModel.updateDraft { it.copy(username = value) } }
            // The masking is only visual. The draft and the view model hold the password as plain
            // text.
            SettingField("비밀번호", draft.password, visualTransformation = PasswordVisualTransformation()) { value ->
                viewModel.updateDraft { it.copy(password = value) }
            }
            SettingField("원격 디렉터리", draft.remoteDirectory) { value ->
                viewModel.updateDraft { it.copy(remoteDirectory = value) }
            }
            SettingField("감시할 로컬 폴더", draft.localFolderPath) { value ->
                viewModel.updateDraft { it.copy(localFolderPath = value) }
            }
            SwitchRow("패시브 모드", draft.passiveMode) { value -> viewModel.updateDraft { it.copy(passiveMode = value) } }
            // Only the radio buttons react to clicks. The Text labels next to them have no click
            // handler.
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = draft.monitoringMode == MonitoringMode.POWER_SAVE,
                    onClick = { viewModel.updateDraft { it.copy(monitoringMode = MonitoringMode.POWER_SAVE) } },
                )
                Text("초절전 모드")
                RadioButton(
                    selected = draft.monitoringMode == MonitoringMode.REALTIME,
                    onClick = { viewModel.updateDraft { it.copy(monitoringMode = MonitoringMode.REALTIME) } },
                )
                Text("실시간 모드")
            }
            SwitchRow("Wi-Fi에서만 업로드", draft.wifiOnly) { value -> viewModel.updateDraft { it.copy(wifiOnly = value) } }
            SwitchRow("충전 중에만 업로드", draft.chargingOnly) { value -> viewModel.updateDraft { it.copy(chargingOnly = value) } }
            SwitchRow("배터리 부족 시 일시 중지", draft.pauseOnLowBattery) { value ->
                viewModel.updateDraft { it.copy(pauseOnLowBattery = value) }
            }
            SwitchRow("감시 시작 이후 새 파일만", draft.onlyNewFiles) { value -> viewModel.updateDraft { it.copy(onlyNewFiles = value) } }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while a test is running, so a second test cannot start until the first
                // one finishes.
                OutlinedButton(onClick = viewModel::testConnection, enabled = !state.testingConnection) {
                    Text(if (state.testingConnection) "연결 테스트 중…" else "연결 테스트")
                }
                // The picker starts from the typed draft value, not the saved one.
                OutlinedButton(onClick = { viewModel.browseRemoteDirectory(draft.remoteDirectory) }) { Text("원격 폴더 선택") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::saveAndStartMonitoring) { Text("저장 후 감시 시작") }
                OutlinedButton(onClick = viewModel::stopMonitoring) { Text("감시 중지") }
            }
            OutlinedButton(onClick = viewModel::runManualSync) { Text("수동 동기화") }

            Text("권한", style = MaterialTheme.typography.titleMedium)
            // On Android 11 and later this opens the all-files access page for this app. Earlier
            // versions ask for READ_EXTERNAL_STORAGE at runtime. These match the two branches
            // PermissionUtils.hasStoragePermission checks.
            PermissionRow("파일 접근", state.hasStoragePermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    settingsLauncher.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri))
                } else {
                    permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
            // Below Android 13 the click does nothing. That case never shows a button, because
            // hasNotificationPermission reports true there.
            PermissionRow("알림", state.hasNotificationPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // The system shows its own prompt for this package. On return, settingsLauncher
            // re-reads the exemption state.
            PermissionRow("배터리 최적화 제외", state.batteryOptimizationIgnored) {
                settingsLauncher.launch(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri))
            }

            Text("최근 업로드", style = MaterialTheme.typography.titleMedium)
            // Every record is composed directly inside the scrolling column. There is no lazy
            // list, so a long history is laid out in full.
            if (state.recentUploads.isEmpty()) Text("업로드 기록이 없습니다.")
            state.recentUploads.forEach { record ->
                Text("${timeFormat.format(Date(record.uploadedAt))}  ${record.fileName} (${record.size} bytes)")
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("전송 로그", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::clearTransferLog) { Text("로그 지우기") }
            }
            // The file name part is optional. An ERROR entry for "a.txt" reads "<time> ERROR
            // [a.txt] <message>", and an entry without a file drops the bracket part entirely.
            state.transferLog.forEach { entry ->
                val file = entry.fileName?.let { " [$it]" }.orEmpty()
                Text("${timeFormat.format(Date(entry.timestamp))} ${entry.level}$file ${entry.message}")
            }
        }
    }

    // Drawn outside the Scaffold, the dialog stays up as long as remoteBrowser is non-null.
    // Navigating reuses browseRemoteDirectory, the same call as the picker button, and the view
    // model decides every next state.
    state.remoteBrowser?.let { browser ->
        RemoteDirectoryPickerDialog(
            state = browser,
            onNavigate = viewModel::browseRemoteDirectory,
            onSelect = viewModel::selectCurrentRemoteDirectory,
            onDismiss = viewModel::closeRemoteDirectoryBrowser,
        )
    }
}

/**
 * onValueChange comes last so callers can pass it as a trailing lambda. The optional keyboard and
 * masking settings keep their defaults unless given.
 */
@Composable
private fun SettingField(
    label: String,
    value: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The weighted label takes the leftover width, which pushes the switch to the end of the row. Only
 * the switch toggles.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The request button appears only while the permission is missing. A granted row offers no action.
 */
@Composable
private fun PermissionRow(label: String, granted: Boolean, onRequest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: " + if (granted) "허용됨" else "허용 안 됨", modifier = Modifier.weight(1f))
        if (!granted) TextButton(onClick = onRequest) { Text("허용") }
    }
}
