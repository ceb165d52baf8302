/*
 * A fixed, scrollable page of five numbered policy paragraphs under the shared back bar. It reads
 * no state and only calls onBack. AppTest finds the page by the start of the fourth paragraph, so
 * changing that heading means changing the test as well.
 */
package com.DP.DetectionProcedure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's privacy policy. */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Scrolls vertically so that all five paragraphs can be reached on short screens; the 12 dp
    // gap separates them.
    Scaffold(topBar = { BackTopBar("隐私政策", onBack) }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("1. 我们使用的信息：检测速度时，本应用使用您的精确位置（经纬度）、速度、海拔和定位时间。")
            Text("2. 使用目的：这些信息只用于计算并显示当前、平均和最高速度、距离、时长和配速。只有在您开始检测并授予位置权限后才会定位，停止检测即停止定位。")
            Text("3. 定位服务：位置通过高德定位SDK（AMap Location SDK）获取，该SDK可能会使用GPS、Wi-Fi和网络状态信息完成定位。")
            Text("4. 存储：检测记录只保存在手机本地的数据库中，不会上传到我们的服务器。您可以随时在记录页面删除单条记录或清空全部记录，卸载应用也会删除这些数据。")
            Text("5. 权限：位置权限可随时在系统设置中关闭，关闭后本应用无法检测速度。")
        }
    }
}
