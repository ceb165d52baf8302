/*
 * Lists saved detection records from the ViewModel's records flow. A chip row sets the filter,
 * each card has a delete button, and the top bar has a clear-all action. The screen does no
 * filtering itself: it passes the chosen type to setFilterType and shows whatever list the flow
 * then emits. Each card shows the type, start time, average and top speed in the chosen unit,
 * distance in metres, duration and pace.
 */
package com.DP.DetectionProcedure.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/** The saved records, filtered by type, each with a delete action, and a clear-all action. */
@Composable
fun RecordsScreen(viewModel: SpeedViewModel, onBack: () -> Unit) {
    val records by viewModel.records.collectAsState()
    val filterType by viewModel.filterType.collectAsState()
    val unit by viewModel.speedUnit.collectAsState()
    // Rebuilt on every recomposition instead of being remembered. It formats startTime to the
    // minute in the device's default locale.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    // The clear action sits in the bar's actions slot and calls clearAllRecords with no
    // confirmation step.
    Scaffold(topBar = {
        BackTopBar("检测记录", onBack) { TextButton(onClick = { viewModel.clearAllRecords() }) { Text("清空") } }
    }) { padding ->
        Column(Modifier.padding(padding)) {
            // A chip row that scrolls sideways. null is put first so the first chip means all
            // types; then comes one chip per SpeedType. The selected chip is the one equal to
            // filterType.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                (listOf<SpeedType?>(null) + SpeedType.entries).forEach { type ->
                    FilterChip(
                        selected = filterType == type,
                        onClick = { viewModel.setFilterType(type) },
                        label = { Text(type?.displayName ?: "全部") },
                        modifier = Modifier.padding(end = 4.dp)
                    )
                }
            }
            // The empty text appears above the LazyColumn, which is still composed but has no
            // items.
            if (records.isEmpty()) Text("暂无记录", Modifier.padding(16.dp))
            LazyColumn {
                // Keyed by record id, so deleting one card keeps the state and position of the
                // others. LazyColumn throws on duplicate keys, so ids must be unique within the
                // list.
                items(records, key = { it.id }) { record ->
                    Card(Modifier.fillMaxWidth().padding(8.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(record.speedType.icon, contentDescription = null)
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                // The type name and the start time share one line, separated by
                                // two spaces.
                                Text("${record.speedType.displayName}  ${dateFormat.format(record.startTime)}")
                                Text(
                                    "平均 ${viewModel.formatSpeed(record.averageSpeed)} ${unit.symbol} · " +
                                        "最高 ${viewModel.formatSpeed(record.maxSpeed)} ${unit.symbol}"
                                )
                                // Distance stays in metres with one decimal while speeds follow
                                // the chosen unit, and a null pace shows "-". DetectionTest
                                // expects the pace 6'40" for a run whose speed curve is 2.0, 3.0,
                                // 2.5 m/s.
                                Text(
                                    "距离 ${String.format("%.1f", record.totalDistance)} 米 · " +
                                        "时长 ${formatDuration(record.duration)} · 配速 ${record.pace ?: "-"}"
                                )
                            }
                            // Deletes at once with no confirmation. The card goes away when the
                            // records flow emits a list without it.
                            IconButton(onClick = { viewModel.deleteRecord(record) }) {
                                Icon(Icons.Default.Delete, contentDescription = "删除")
                            }
                        }
                    }
                }
            }
        }
    }
}
