/*
 * The consent alert shown at launch: a short note on what location data is used for, a text button
 * that opens the full policy, and disagree and agree buttons. Back press and outside taps are
 * turned off, and onDismissRequest does nothing, so only the three callbacks decide what happens
 * next.
 */
package com.DP.DetectionProcedure.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/** The consent asked at launch; it can only be closed by one of its two buttons. */
@Composable
fun PrivacyPolicyDialog(
    onDisagree: () -> Unit,
    onAgree: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("隐私政策") },
        text = {
            Column {
                Text("本应用通过高德定位SDK获取您的位置、速度和海拔，仅用于计算运动速度、距离和时长；检测记录只保存在本机数据库中。")
                // Does not close the dialog; whether it stays shown depends on the caller's state
                // and route.
                TextButton(onClick = onOpenPrivacyPolicy) { Text("查看《隐私政策》") }
            }
        },
        dismissButton = { TextButton(onClick = onDisagree, content = PrivacyPolicyDialogComposableSingletons.disagreeButtonText) },
        confirmButton = { TextButton(onClick = onAgree, content = PrivacyPolicyDialogComposableSingletons.agreeButtonText) }
    )
}
