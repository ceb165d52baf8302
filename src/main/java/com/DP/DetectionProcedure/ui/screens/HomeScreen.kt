/*
 * Holds the home screen and the duration formatter it shares with the records screen. The screen
 * reads five StateFlows from SpeedViewModel and picks one of two layouts from isDetecting: a type
 * picker with a start button, or the live readings with pause/resume and stop. Starting first
 * checks fine location permission. If it is missing, a two-state dialog explains why, launches the
 * system request, and after a refusal sends the user to the app's settings page. Speeds go through
 * the ViewModel's formatter for the chosen unit; distance and altitude are printed in metres here.
 */
package com.DP.DetectionProcedure.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.ui.components.PermissionExplainDialog
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel

/** Minutes and seconds, with hours in front once there are any: 65,000 ms gives 01:05. */
internal fun formatDuration(millis: Long): String {
    // Integer division drops the leftover milliseconds, so 59,999 ms still shows 00:59.
    val seconds = millis / 1000
    // From one hour up, hours are unpadded and minutes wrap with % 60: 3,725,000 ms is 3,725 s,
    // which gives 1:02:05. Below an hour minutes need no wrap, so 3,599 s gives 59:59.
    return if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format("%02d:%02d", seconds / 60, seconds % 60)
}

/** Picks a SpeedType and starts, then shows the live speeds with pause/resume and stop. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: SpeedViewModel,
    onRecords: () -> Unit,
    onStatistics: () -> Unit,
    onMore: () -> Unit,
    onPrivacyPolicy: () -> Unit
) {
    val context = LocalContext.current
    // isDetecting picks the layout. isPaused and currentType only matter while detecting.
    val isDetecting by viewModel.isDetecting.collectAsState()
    val isPaused by viewModel.isPaused.collectAsState()
    val currentType by viewModel.currentSpeedType.collectAsState()
    val data by viewModel.speedData.collectAsState()
    val unit by viewModel.speedUnit.collectAsState()
    // Held only in composition, not saved. The permission callback reads it when the result
    // arrives, so a granted request starts the type that was picked before asking.
    var selected by remember { mutableStateOf(SpeedType.RUNNING) }
    // 0: no dialog, 1: explain before asking, 2: asked and refused.
    var permissionDialog by remember { mutableIntStateOf(0) }
    // The result maps each requested permission to whether it was granted. Only the fine one
    // decides, so granting coarse alone still counts as a refusal and shows the denied wording.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A missing key gives null, and == true treats that as a refusal.
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) viewModel.startDetection(selected)
        else permissionDialog = 2
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("速度检测") }, actions = {
            TextButton(onClick = onRecords) { Text("记录") }
            TextButton(onClick = onStatistics) { Text("统计") }
            TextButton(onClick = onMore) { Text("更多") }
            TextButton(onClick = onPrivacyPolicy) { Text("隐私") }
        })
    }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The picker only shows while idle. Once startDetection sets isDetecting, this same
            // screen switches to the live readings without navigating.
            if (!isDetecting) {
                // Lists every SpeedType in declaration order. The row and its radio button both
                // set the same selection.
                SpeedType.entries.forEach { type ->
                    Row(Modifier.fillMaxWidth().clickable { selected = type }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = type == selected, onClick = { selected = type })
                        Icon(type.icon, contentDescription = null)
                        Text(type.displayName, Modifier.padding(start = 8.dp))
                    }
                }
                // The check runs on every tap, so a permission granted later in settings starts
                // detection at once, with no dialog.
                Button(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    ) viewModel.startDetection(selected) else permissionDialog = 1
                }, Modifier.fillMaxWidth()) { Text("开始检测") }
            } else {
                // currentType can be null. In that case the heading row is left out, but the
                // readings still show.
                currentType?.let { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(type.icon, contentDescription = null)
                        Text(type.displayName, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleLarge)
                    }
                }
                if (isPaused) Text("已暂停", color = MaterialTheme.colorScheme.error)
                // Each speed goes through viewModel.formatSpeed, followed by the unit symbol. In
                // DetectionTest, fixes at 2 and 3 m/s show 3.0 current, 2.5 average and 3.0
                // maximum in m/s.
                Text("当前速度: ${viewModel.formatSpeed(data.currentSpeed)} ${unit.symbol}", style = MaterialTheme.typography.headlineMedium)
                Text("平均速度: ${viewModel.formatSpeed(data.averageSpeed)} ${unit.symbol}")
                Text("最高速度: ${viewModel.formatSpeed(data.maxSpeed)} ${unit.symbol}")
                // Distance is shown in metres with one decimal, whatever speed unit is chosen. In
                // DetectionTest, two fixes 0.0001° of latitude apart give 11.1 米.
                Text("距离: ${String.format("%.1f", data.totalDistance)} 米")
                Text("时长: ${formatDuration(data.duration)}")
                // When the data has no altitude, the whole altitude line is left out.
                data.altitude?.let { Text("海拔: ${String.format("%.1f", it)} 米") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label follows isPaused. DetectionTest shows that fixes arriving while
                    // paused change no reading.
                    OutlinedButton(onClick = { viewModel.togglePause() }) { Text(if (isPaused) "继续" else "暂停") }
                    Button(onClick = { viewModel.stopDetection() }) { Text("停止") }
                }
            }
        }
    }
    // Composed after the Scaffold so it draws over the screen. Any nonzero state shows it, and 2
    // selects the refused wording.
    if (permissionDialog != 0) {
        val denied = permissionDialog == 2
        // denied is captured in this composition, so onConfirm acts on the state the user saw,
        // even though it first resets the state to 0.
        PermissionExplainDialog(denied, onDismiss = { permissionDialog = 0 }, onConfirm = {
            permissionDialog = 0
            if (denied) {
                // After a refusal, confirm opens this app's own details page in system settings,
                // addressed by a package URI built from packageName.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                )
            } else {
                // Asks for fine and coarse location together; the result callback above checks
                // only fine.
                permissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            }
        })
    }
}
