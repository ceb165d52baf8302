/*
 * Shows the totals from the ViewModel's statistics flow. While that value is null, a loading text
 * is shown instead. Each field is printed with its own unit label and precision. Only the fastest
 * speed goes through formatSpeed and the chosen unit. The distribution prints one line per range
 * with its record count.
 */
package com.DP.DetectionProcedure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel

/** The sums over all records, as SpeedRepository.getStatistics computes them. */
@Composable
fun StatisticsScreen(viewModel: SpeedViewModel, onBack: () -> Unit) {
    val statistics by viewModel.statistics.collectAsState()
    val unit by viewModel.speedUnit.collectAsState()
    Scaffold(topBar = { BackTopBar("统计", onBack) }) { padding ->
        val stats = statistics
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (stats == null) {
                Text("加载中…")
            } else {
                // Shown as given, with two decimals and a kilometre label. This screen converts
                // nothing, so the number appears in whatever unit the repository returns.
                Text("总距离: ${String.format("%.2f", stats.totalDistance)} 公里")
                Text("总时长: ${stats.totalDuration} 小时")
                Text("记录数: ${stats.totalCount}")
                Text("最快速度: ${viewModel.formatSpeed(stats.fastestSpeed)} ${unit.symbol}")
                Text("最长距离: ${String.format("%.2f", stats.longestDistance)} 公里")
                Text("最长时长: ${stats.longestDuration} 分钟")
                // highestAltitude can be null, which shows "-". Otherwise the one-decimal value
                // and the metre label are formatted together.
                Text("最高海拔: ${stats.highestAltitude?.let { String.format("%.1f 米", it) } ?: "-"}")
                Text("平均速度分布 (m/s)", style = MaterialTheme.typography.titleMedium)
                // Each entry is split into range and count and shown in the order the repository
                // supplies them.
                stats.speedDistribution.forEach { (range, count) -> Text("$range: $count 条") }
            }
        }
    }
}
